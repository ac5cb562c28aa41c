/*
 * Resumes a continuation with a result.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public final class ContinuationResumer {

    private ContinuationResumer() {
    }

    public static void resume(Object result, Continuation continuation) {
        continuation.resumeWith(result);
    }
}
