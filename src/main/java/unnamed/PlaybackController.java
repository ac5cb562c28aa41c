/*
 * The caller's playback state that FinishTask reads: its player, whether it is released, and its
 * track selector (null when it has none).
 */
package unnamed;

public class PlaybackController {
    public volatile PlayerHandle player;
    public volatile boolean released;
    public volatile TrackChooser trackSelector;
}
