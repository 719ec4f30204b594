/*
 * Fallback step of a catching future: when the input fails with the watched exception type, the
 * fallback function turns the throwable into a new future, and the outer future then follows that
 * future.
 */
package app.core;

/** A catching future whose fallback is an {@link AsyncFunction} returning a future. */
public final class CheckedAsyncFunction extends AbstractCatchingFuture {

  public CheckedAsyncFunction(ListenableFuture input, Class exceptionType, AsyncFunction fallback) {
    super(input, exceptionType, fallback);
  }

  @Override
  public final Object doFallback(Object fallback, Throwable t) throws Exception {
    AsyncFunction function = (AsyncFunction) fallback;
    ListenableFuture output = function.apply(t);
    // A null return is rejected with a message naming the function, because the outer future needs
    // a real future to follow.
    Preconditions.checkNotNull(
        output,
        "AsyncFunction.apply returned null instead of a Future. Did you mean to return immediateFuture(null)? %s",
        function);
    return output;
  }

  @Override
  public final void setResult(Object result) {
    // The result is always the future that doFallback returned, so it is handed on as a future and
    // not as a plain value.
    setFuture((ListenableFuture) result);
  }
}
