/*
 * A player as a controller holds it.
 */
package unnamed;

public interface PlayerHandle {
}
