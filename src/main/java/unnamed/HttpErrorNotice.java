/*
 * Runs on the main thread after the server refused the stream (403, 404 or 415): while the reader's
 * generation is still current and the player open, it reports the text as an error and stops the
 * stream as ErrorNotifier kind 0 does, so the player does not reconnect.
 */
package unnamed;

public final class HttpErrorNotice implements Runnable {

    public final EsStreamPlayer player;
    public final int generation;
    public final int code;
    public final String text;

    public HttpErrorNotice(EsStreamPlayer player, int generation, int code, String text) {
        this.player = player;
        this.generation = generation;
        this.code = code;
        this.text = text;
    }

    @Override
    public void run() {
        if (generation == player.generation && !player.closed) {
            new ErrorNotifier(player, text, 0).run();
        }
    }
}
