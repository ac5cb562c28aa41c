/*
 * Stand-in for kotlin.ResultKt: createFailure wraps an exception as a failed Result value.
 */
package kotlin;

public final class ResultKt {

    private ResultKt() {
    }

    public static Object createFailure(Throwable exception) {
        return new Result.Failure(exception);
    }
}
