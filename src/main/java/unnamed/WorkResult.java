/*
 * Outcome of one run of a background worker: WorkSuccess or WorkError.
 */
package unnamed;

public abstract class WorkResult {
}
