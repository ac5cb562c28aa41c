/*
 * One piece of player work chosen by kind: 0 (own thread) restarts the stream for a new surface,
 * 1 (main thread) re-sends the playing state once the picture is back after an error, 3 (own
 * thread) stops the worker threads, and 4 (main thread) ends a recording: the player stops playing
 * at the clock's current position and the host is told the stream completed.
 */
package unnamed;

public final class PlayerTask implements Runnable {

    public final EsStreamPlayer player;
    public final int kind;

    public PlayerTask(EsStreamPlayer player, int kind) {
        this.player = player;
        this.kind = kind;
    }

    @Override
    public void run() {
        EventQueue queue = player.host.events;
        switch (kind) {
            case 0:
                player.stopThreads();
                player.start();
                break;
            case 1:
                queue.pending.add(new PlayingStateEvent(player.playing));
                queue.flush();
                break;
            case 3:
                player.stopThreads();
                break;
            case 4:
                // The clock stops where playback ended, as pause() leaves it.
                long position = player.clockPosition();
                player.endOfStream = true;
                player.playing = false;
                if (position >= 0L) {
                    synchronized (player.clockLock) {
                        player.clockBase = position;
                    }
                }
                queue.pending.add(new CompletedEvent());
                queue.flush();
                break;
            default:
                break;
        }
    }
}
