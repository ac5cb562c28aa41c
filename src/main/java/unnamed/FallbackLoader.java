/*
 * Loads a handle another way when the loader cannot (offline or failed); force asks it to load at once.
 */
package unnamed;

public interface FallbackLoader {
    void loadFallback(FrameSink sink, int handle, boolean force);
}
