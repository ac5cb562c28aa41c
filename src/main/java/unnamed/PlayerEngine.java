/*
 * The caller's player: seeks to a position within an item, reports the current item, prepares and
 * starts or pauses playback.
 */
package unnamed;

public interface PlayerEngine extends PlayerHandle {
    void seekTo(long position, int index);

    int getCurrentIndex();

    void prepare();

    void setPlayWhenReady(int reason, boolean play);
}
