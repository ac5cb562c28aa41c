/*
 * The run finished; nothing is retried.
 */
package unnamed;

public final class WorkSuccess extends WorkResult {
}
