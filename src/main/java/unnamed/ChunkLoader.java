/*
 * The caller's loader that FrameStreamTask's loader step drives: it holds the executor the step
 * queues work on, the background executor, the Android context used to check connectivity and the
 * fallback loader that takes over after a failure; load fetches one handle into the sink.
 */
package unnamed;

import android.content.Context;

public abstract class ChunkLoader {

    public final TaskExecutor executor;
    public final TaskExecutor backgroundExecutor;
    public final Context context;
    public final FallbackLoader fallbackLoader;

    public ChunkLoader(TaskExecutor executor, TaskExecutor backgroundExecutor, Context context,
            FallbackLoader fallbackLoader) {
        this.executor = executor;
        this.backgroundExecutor = backgroundExecutor;
        this.context = context;
        this.fallbackLoader = fallbackLoader;
    }

    public abstract void load(FrameSink sink, int handle) throws ServiceException;
}
