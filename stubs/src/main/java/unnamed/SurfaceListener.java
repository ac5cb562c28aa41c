/*
 * Stand-in for the engine's surface producer callback: told when the producer's surface becomes
 * available again and when it is about to be cleaned up.
 */
package unnamed;

public interface SurfaceListener {

    void onSurfaceAvailable();

    void onSurfaceCleanup();
}
