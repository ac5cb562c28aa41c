/*
 * Defers a suspend block: the constructor only creates its continuation unintercepted, with this
 * object as completion. runCoroutine later intercepts it and resumes it with Unit to start the
 * first step.
 */
package unnamed;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Coroutine whose block is created unintercepted at construction and is only
 * started when {@link #runCoroutine()} is called.
 */
public final class CoroutineLauncher extends CoroutineBase {
    public final Continuation continuation;

    public CoroutineLauncher(ScopeContext scopeCtx, SuspendBlock block) {
        super(scopeCtx, false);
        this.continuation = CoroutineIntrinsicsKt.createCoroutineUnintercepted(block, this, this);
    }

    @Override
    public final void runCoroutine() {
        try {
            Continuation continuation = CoroutineIntrinsicsKt.intercepted(this.continuation);
            ContinuationResumer.resume(Result.constructor_impl(Unit.INSTANCE), continuation);
        } catch (Throwable exception) {
            Throwable cause = exception;
            // RecoveredException is unwrapped so that the original cause is both recorded and
            // rethrown.
            if (exception instanceof RecoveredException) {
                cause = ((RecoveredException) exception).cause;
            }
            // Complete with the failure, then rethrow it to the caller.
            resumeWith(Result.constructor_impl(ResultKt.createFailure(cause)));
            // sneakyThrow never returns; the throw keyword only ends the branch.
            throw sneakyThrow(cause);
        }
    }

    /**
     * The unchecked generic cast lets any Throwable, checked or not, escape without a throws
     * clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
