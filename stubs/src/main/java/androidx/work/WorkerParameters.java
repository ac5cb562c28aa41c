/*
 * Stand-in for androidx.work.WorkerParameters: what the host hands a worker besides the context;
 * the project's worker reads nothing from it.
 */
package androidx.work;

public final class WorkerParameters {
}
