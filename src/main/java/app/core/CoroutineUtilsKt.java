/*
 * Static helpers that start a coroutine continuation and report any startup failure to a
 * completion continuation. launchAsync and startAsync each intercept a continuation and launch it
 * with a Unit result. If creation, interception or launch throws, they hand the throwable to
 * failCompletion. failCompletion first resumes the completion with a failure result and then
 * rethrows the same throwable, so the caller still sees the exception.
 */
package app.core;

public abstract class CoroutineUtilsKt {
   /**
    * Never returns normally: the completion is resumed with a failure wrapping error, then error
    * is rethrown unchecked, so a checked throwable escapes without a throws clause.
    */
   public static final void failCompletion(Continuation<?> completion, Throwable error) {
      Results.Companion companion = Results.Companion;
      completion.resumeWith(Results.constructorImpl(ResultFailure.createFailure(error)));
      throw sneakyThrow(error);
   }

   public static final void launchAsync(Continuation<?> continuation, Continuation<?> completion) {
      Continuation start = null;

      try {
         start = CoroutineSupport.intercepted(continuation);
         Results.Companion companion = Results.Companion;
         // The mask 2 marks the handler argument as omitted, the same default-argument convention
         // that startAsync$default decodes.
         CoroutineLauncher.launch$default(start, Results.constructorImpl(UnitType.INSTANCE), (CompletionHandler)null, 2, (Object)null);
      } catch (Throwable e) {
         failCompletion(completion, e);
      }

   }

   /**
    * Builds a coroutine from the block, receiver and completion, intercepts it, and launches it
    * with onCancellation, which may be null.
    */
   public static final void startAsync(SuspendBlock $this$startAsync, Object receiver, Continuation<?> completion, CompletionHandler onCancellation) {
      Continuation start = null;

      try {
         start = CoroutineSupport.intercepted(CoroutineSupport.createCoroutineUnintercepted($this$startAsync, receiver, completion));
         Results.Companion companion = Results.Companion;
         CoroutineLauncher.launch(start, Results.constructorImpl(UnitType.INSTANCE), onCancellation);
      } catch (Throwable e) {
         failCompletion(completion, e);
      }

   }

   public static void startAsync$default(SuspendBlock block, Object receiver, Continuation completion, CompletionHandler onCancellation, int mask, Object unused) {
      // Bit 4 flags the fourth parameter as omitted: mask 4 turns onCancellation into null, while
      // mask 0 keeps the value passed.
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startAsync(block, receiver, completion, onCancellation);
   }

   /** Rethrows any throwable without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
