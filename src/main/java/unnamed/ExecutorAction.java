/*
 * A queued call of executor.run(kind).
 */
package unnamed;

/**
 * Defers executor.run(kind) so it can be queued as a Runnable; the executor and the kind are fixed
 * when it is built.
 */
public final class ExecutorAction implements Runnable {

    public final TaskExecutor executor;
    public final int kind;

    public ExecutorAction(TaskExecutor executor, int kind) {
        this.executor = executor;
        this.kind = kind;
    }

    @Override
    public void run() {
        executor.run(kind);
    }
}
