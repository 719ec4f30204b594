package app.core;

/**
 * On error the failing task is passed. Completion carries no argument.
 */
public interface Listener2 {
	void onError(Task task);

	void onComplete();
}
