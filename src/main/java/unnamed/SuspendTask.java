/*
 * A suspendable task handed in by the caller: execute runs it with the continuation that resumes it.
 */
package unnamed;

public interface SuspendTask {
    Object execute(SuspendContinuation continuation);
}
