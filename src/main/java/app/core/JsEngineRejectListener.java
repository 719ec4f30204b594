/*
 * Logs a debug line through Timber on each rejection, then calls reject() on the RejectHandler it
 * holds.
 */
package app.core;

import timber.log.Timber;

public final class JsEngineRejectListener implements RejectCallback {
	public final RejectHandler callback;

	public JsEngineRejectListener(JsEngineContext Context, RejectHandler callback) {
		super();
		this.callback = callback;
	}

	@Override
	public final void onReject() {
		Timber.d("Rejecting reference for JS Engine.");
		this.callback.reject();
	}
}
