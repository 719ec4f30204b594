/*
 * Runnable that obtains the owner's task through TaskOwner.getTask at run time and executes it.
 */
package app.core;

public final class OwnerTaskRunner implements Runnable {
    public final TaskOwner owner;

    public OwnerTaskRunner(TaskOwner taskOwner) {
        this.owner = taskOwner;
    }

    @Override
    public final void run() {
        TaskOwner.getTask(this.owner).execute();
    }
}
