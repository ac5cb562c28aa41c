/*
 * Closes a stream after a failure without hiding that failure: an error from close is added to
 * the original cause as suppressed.
 */
package unnamed;

import java.io.Closeable;

public final class Closeables {

    private Closeables() {
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
