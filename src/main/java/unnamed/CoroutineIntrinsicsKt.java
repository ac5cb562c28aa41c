/*
 * Creates a block's coroutine without starting it: resumed, it runs the block and resumes completion
 * with the block's value. No interceptor exists here, so intercepted returns the continuation as is.
 */
package unnamed;

import kotlin.Result;
import kotlin.coroutines.Continuation;

public final class CoroutineIntrinsicsKt {

    private CoroutineIntrinsicsKt() {
    }

    public static Continuation createCoroutineUnintercepted(SuspendBlock block, Object receiver,
            Continuation completion) {
        return result -> completion.resumeWith(Result.constructor_impl(block.invoke(receiver, completion)));
    }

    public static Continuation intercepted(Continuation continuation) {
        return continuation;
    }
}
