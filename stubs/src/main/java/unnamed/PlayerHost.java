/*
 * Stand-in for the video-player plugin's side of one player: holds the event queue through which
 * the player reports to the plugin.
 */
package unnamed;

public final class PlayerHost {

    public final EventQueue events = new EventQueue();
}
