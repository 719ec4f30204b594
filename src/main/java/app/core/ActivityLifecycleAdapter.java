/*
 * Forwards resume, pause and destroy to the ServiceClient's onResume, onPause and destroy,
 * ignoring the Context; a null client makes every callback a no-op.
 */
package app.core;

import android.content.Context;

public final class ActivityLifecycleAdapter implements ActivityListener {
	public final ServiceClient activity;

	public ActivityLifecycleAdapter(ServiceClient p_activity) {
		super();
		this.activity = p_activity;
	}

	@Override
	public final void onResume(Context context) {
		if (activity != null) {
			this.activity.onResume();
		}
	}

	@Override
	public final void onPause(Context context) {
		if (activity != null) {
			this.activity.onPause();
		}
	}

	@Override
	public final void onDestroy(Context context) {
		if (activity != null) {
			this.activity.destroy();
		}
	}
}
