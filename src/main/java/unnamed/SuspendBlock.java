/*
 * A suspend block handed in by the caller: invoke runs it on receiver and returns its value.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public interface SuspendBlock {
    Object invoke(Object receiver, Continuation completion);
}
