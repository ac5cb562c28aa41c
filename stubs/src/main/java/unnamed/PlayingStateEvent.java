/*
 * Stand-in for the video-player plugin's event telling whether the player is playing.
 */
package unnamed;

public final class PlayingStateEvent {

    public final boolean playing;

    public PlayingStateEvent(boolean playing) {
        this.playing = playing;
    }

    @Override
    public String toString() {
        return "PlayingStateEvent playing=" + playing;
    }
}
