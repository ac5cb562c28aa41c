/*
 * Creates a plain thread for each submitted runnable, each with the same fixed name and no other
 * settings.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class AudioTrackReleaseThreadFactory implements ThreadFactory {
   @Override
   public final Thread newThread(Runnable runnable) {
      return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
   }
}
