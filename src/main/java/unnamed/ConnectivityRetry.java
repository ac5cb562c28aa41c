/*
 * Queued when the loader step finds no network: hands the next handle (handle + 1) to the loader's
 * fallback loader, as the step does after a ServiceException.
 */
package unnamed;

public final class ConnectivityRetry implements Runnable {

    public final ChunkLoader loader;
    public final FrameSink sink;
    public final int handle;

    public ConnectivityRetry(ChunkLoader loader, FrameSink sink, int handle) {
        this.loader = loader;
        this.sink = sink;
        this.handle = handle;
    }

    @Override
    public void run() {
        loader.fallbackLoader.loadFallback(sink, handle + 1, false);
    }
}
