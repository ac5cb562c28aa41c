/*
 * Runs on the main thread once the first frame is out (kind 0): tells the host the video size
 * through an InitializedEvent.
 */
package unnamed;

public final class VideoSizeTask implements Runnable {

    public final EsStreamPlayer player;
    public final int width;
    public final int height;
    public final int kind;

    public VideoSizeTask(EsStreamPlayer player, int width, int height, int kind) {
        this.player = player;
        this.width = width;
        this.height = height;
        this.kind = kind;
    }

    @Override
    public void run() {
        EventQueue queue = player.host.events;
        queue.pending.add(new InitializedEvent(width, height));
        queue.flush();
    }
}
