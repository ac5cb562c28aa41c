/*
 * A suspended step that resumes through invokeSuspend; completion is the continuation waiting on it.
 */
package unnamed;

public abstract class SuspendContinuation {

    public final SuspendContinuation completion;

    public SuspendContinuation(SuspendContinuation completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object input);
}
