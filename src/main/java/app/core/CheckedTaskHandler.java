/*
 * Passes its parameters straight to TaskHandler and adds no behaviour of its own.
 */
package app.core;

public final class CheckedTaskHandler extends TaskHandler {
	public CheckedTaskHandler(TaskHandlerParams taskHandlerParams) {
		super(taskHandlerParams);
	}
}
