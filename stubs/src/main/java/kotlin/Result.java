/*
 * Stand-in for kotlin.Result as a Java caller sees it: a success is the value itself, a failure a
 * Failure holding the exception (made by ResultKt.createFailure).
 */
package kotlin;

public final class Result {

    private Result() {
    }

    public static Object constructor_impl(Object value) {
        return value;
    }

    public static final class Failure {
        public final Throwable exception;

        Failure(Throwable exception) {
            this.exception = exception;
        }
    }
}
