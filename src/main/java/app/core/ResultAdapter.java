package app.core;

public abstract class ResultAdapter {
    public static final DeferredResult toResult(Continuation coroutineResult) {
        // A continuation that is not a CachedResultProvider always gets a new result created with
        // 1.
        if (!(coroutineResult instanceof CachedResultProvider)) {
            return new DeferredResult(coroutineResult, 1);
        }
        // The cached result is fetched once and reused only while it is still valid.
        DeferredResult result = ((CachedResultProvider)coroutineResult).getResult();
        if (result != null && result.isValid()) {
            return result;
        }
        // A missing or invalid cached result is replaced by a new result created with 2, which is
        // not stored back.
        return new DeferredResult(coroutineResult, 2);
    }
}
