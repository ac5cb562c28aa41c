/*
 * Stand-in for kotlin.coroutines.Continuation: resumeWith hands a suspended computation its
 * result, a plain value or a Result.Failure.
 */
package kotlin.coroutines;

public interface Continuation {
    void resumeWith(Object result);
}
