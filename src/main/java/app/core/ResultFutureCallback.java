/*
 * Bridges a ResponseChannel listener to a SettableResult. Success completes the future with the
 * response value, and an error completes it with an exception built from the error details.
 */
package app.core;

public final class ResultFutureCallback extends ResponseChannel.Listener {

    private final SettableResult resultFuture;

    public ResultFutureCallback(SettableResult resultFuture) {
        // A null argument throws NullPointerException here, at construction or callback time,
        // instead of failing later.
        Intrinsics.checkNotNullParameter(resultFuture, "resultFuture");
        this.resultFuture = resultFuture;
    }

    @Override
    public void onSuccess(ResponseWrapper response) {
        Intrinsics.checkNotNullParameter(response, "response");
        this.resultFuture.set(response.getValue());
    }

    @Override
    public void onError(ErrorDetails error) {
        Intrinsics.checkNotNullParameter(error, "error");
        this.resultFuture.setException(ErrorConverter.toException(error));
    }
}
