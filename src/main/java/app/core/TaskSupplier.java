/*
 * Factory whose get builds a new ExecutorBoundTask on each call from the first dependency provider
 * and the shared default executor.
 */
package app.core;

import java.util.concurrent.Executor;

public final class TaskSupplier implements DependencyFactory {
   public final DependencyProvider first;
   public final DependencyProvider second;

   public TaskSupplier(DependencyProvider first, DependencyProvider second) {
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object get() {
      // A null AppExecutors.DEFAULT makes this throw NullPointerException before any task is
      // built.
      return new ExecutorBoundTask(this.first, (Executor)ProvisionChecks.checkProvidesNonNull(AppExecutors.DEFAULT));
   }
}
