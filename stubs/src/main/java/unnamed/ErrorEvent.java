/*
 * Stand-in for the video-player plugin's error event, carrying the text shown to the user.
 */
package unnamed;

public final class ErrorEvent {

    public final String text;

    public ErrorEvent(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "ErrorEvent " + text;
    }
}
