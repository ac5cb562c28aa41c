/*
 * Stand-in for the video-player plugin's event telling that the player is ready, with the video
 * size.
 */
package unnamed;

public final class InitializedEvent {

    public final int width;
    public final int height;

    public InitializedEvent(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "InitializedEvent " + width + "x" + height;
    }
}
