/*
 * Provider whose provide call wraps the stored async source in a ResultMapper transformation run
 * on the stored executor; getKind reports a fixed kind of 6.
 */
package app.core;

import java.util.concurrent.Executor;

public final class SourceExecutorHolder implements ValueProvider {
   public final AsyncValue source;
   public final Executor executor;

   public SourceExecutorHolder(AsyncValue source, Executor executor) {
      this.source = source;
      this.executor = executor;
   }

   @Override
   public final AsyncValue provide() {
      return AsyncValues.transform(this.source, ResultMapper.INSTANCE, this.executor);
   }

   @Override
   public final int getKind() {
      return 6;
   }
}
