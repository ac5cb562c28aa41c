/*
 * Stand-in for androidx.work.Worker: the host runs doWork on a background thread and reads the
 * result; the worker reaches the application through getApplicationContext.
 */
package androidx.work;

import android.content.Context;

import unnamed.WorkResult;

public abstract class Worker {

    private final Context context;

    public Worker(Context context, WorkerParameters params) {
        this.context = context;
    }

    public final Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public abstract WorkResult doWork();
}
