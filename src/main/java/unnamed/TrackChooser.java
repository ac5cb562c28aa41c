/*
 * Keeps the current selection parameters; they are read and replaced under lock.
 */
package unnamed;

public class TrackChooser {

    public final Object lock = new Object();
    public SelectionParameters parameters;

    public TrackChooser(SelectionParameters parameters) {
        this.parameters = parameters;
    }

    public void setParameters(SelectionParameters parameters) {
        synchronized (lock) {
            this.parameters = parameters;
        }
    }
}
