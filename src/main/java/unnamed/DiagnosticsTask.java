/*
 * Runs on its own thread for the player's lifetime: logs the player's diagnostics every 5 s,
 * with the seconds since startTime (SystemClock.elapsedRealtime), and ends soon after close().
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

public final class DiagnosticsTask implements Runnable {

    public final EsStreamPlayer player;
    public final long startTime;

    public DiagnosticsTask(EsStreamPlayer player, long startTime) {
        this.player = player;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        long next = startTime + 5000L;
        try {
            while (!player.closed) {
                long now = SystemClock.elapsedRealtime();
                if (now >= next) {
                    Log.i("LumenoEs", "t=" + (now - startTime) / 1000L + "s " + player.diagnostics());
                    next = now + 5000L;
                }
                Thread.sleep(200L);
            }
        } catch (InterruptedException ignored) {
        }
    }
}
