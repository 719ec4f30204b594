/*
 * Callback pair that reports either an error with its failed Task or plain completion.
 */
package app.core;

import com.google.android.gms.tasks.Task;

public interface Listener2 {
	void onError(Task task);

	void onComplete();
}
