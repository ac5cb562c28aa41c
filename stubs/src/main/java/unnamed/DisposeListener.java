/*
 * Stand-in for the video-player plugin's listener told once when a player is disposed.
 */
package unnamed;

public interface DisposeListener {

    void onDisposed();
}
