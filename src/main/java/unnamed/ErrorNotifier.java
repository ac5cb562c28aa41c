/*
 * Runs on the main thread: marks the player as failed and sends the host an ErrorEvent with the
 * text. Kind 0 (the decoder cannot start) also stops the stream on a thread of its own, so the
 * watchdog finds a stale generation and nothing reconnects.
 */
package unnamed;

public final class ErrorNotifier implements Runnable {

    public final EsStreamPlayer player;
    public final String text;
    public final int kind;

    public ErrorNotifier(EsStreamPlayer player, String text, int kind) {
        this.player = player;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public void run() {
        player.hasError = true;
        EventQueue queue = player.host.events;
        queue.pending.add(new ErrorEvent(text));
        queue.flush();
        if (kind == 0) {
            new Thread(new PlayerTask(player, 3), "lumeno-es-opreste").start();
        }
    }
}
