/*
 * Forwards start and stop to the controller returned by ActivityController.getController(owner),
 * which is looked up again on each call.
 */
package app.core;

public final class LifecycleForwarder implements LifecycleListener {
	public final ActivityController owner;

	public LifecycleForwarder(ActivityController owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void onStart() {
		ActivityController.getController(this.owner).start();
	}

	@Override
	public final void onStop() {
		ActivityController.getController(this.owner).stop();
	}
}
