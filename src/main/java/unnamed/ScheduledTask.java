/*
 * The watchdog that start() posts 6 s ahead (kind 4). While its generation is current, the player
 * open and the stream not at its end, a paused player or a frame rendered since the last check
 * re-arms it for another 6 s; otherwise the stream counts as stalled and is restarted off the main
 * thread.
 */
package unnamed;

public final class ScheduledTask implements Runnable {

    public final EsStreamPlayer player;
    public final int generation;
    public final int kind;

    public ScheduledTask(EsStreamPlayer player, int generation, int kind) {
        this.player = player;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (generation != player.generation || player.closed || player.endOfStream) {
            return;
        }
        if (!player.playing || player.videoRendered) {
            player.videoRendered = false;
            player.mainHandler.postDelayed(this, 6000L);
        } else {
            player.reconnectCount++;
            player.restartCount++;
            new Thread(new PlayerTask(player, 0), "lumeno-es-reluare").start();
        }
    }
}
