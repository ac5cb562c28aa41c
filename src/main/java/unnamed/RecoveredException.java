/*
 * Wraps the exception that really failed; CoroutineLauncher unwraps cause before recording it.
 */
package unnamed;

public class RecoveredException extends RuntimeException {

    public final Throwable cause;

    public RecoveredException(Throwable cause) {
        super(cause);
        this.cause = cause;
    }
}
