/*
 * Stand-in for the video-player plugin's event telling that playback reached the end.
 */
package unnamed;

public final class CompletedEvent {

    @Override
    public String toString() {
        return "CompletedEvent";
    }
}
