/*
 * Runnable that passes its owner and task to u1420.ˎ, then calls ˋॱ on the owner with the task's ʻ
 * field, in that order.
 */
package app.core;

public final class ServiceTaskRunner implements Runnable {
    final com.google.android.gms.measurement.internal.u1420 owner;
    final com.google.android.gms.measurement.internal.u1540 task;

    public ServiceTaskRunner(com.google.android.gms.measurement.internal.u1420 owner,
            com.google.android.gms.measurement.internal.u1540 task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        com.google.android.gms.measurement.internal.u1420.ˎ(owner, task);
        owner.ˋॱ(task.ʻ);
    }
}
