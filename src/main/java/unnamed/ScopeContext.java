/*
 * The scope a coroutine runs in, handed in by the caller.
 */
package unnamed;

public interface ScopeContext {
}
