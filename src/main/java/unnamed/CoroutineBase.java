/*
 * A coroutine in its scope: a Continuation whose resumeWith records the outcome (a value or a
 * kotlin.Result failure). runCoroutine starts it; active is false for one that waits to be started.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public abstract class CoroutineBase implements Continuation {

    public final ScopeContext context;
    public final boolean active;
    public volatile Object result;

    public CoroutineBase(ScopeContext context, boolean active) {
        this.context = context;
        this.active = active;
    }

    @Override
    public void resumeWith(Object result) {
        this.result = result;
    }

    public abstract void runCoroutine();
}
