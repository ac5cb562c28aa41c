/*
 * The caller's executor: execute queues a Runnable, run does the executor's own work of a kind.
 */
package unnamed;

public interface TaskExecutor {
    void execute(Runnable task);

    void run(int kind);
}
