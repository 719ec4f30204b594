/*
 * Records every dispatched action in a store, then reports it to the shared analytics tracker by
 * kind: state actions as actions, value actions by their value, and any other kind is only stored.
 * Construction dispatches INITIAL first, so the store starts with it.
 */
package app.core;

public class ActionDispatcher implements Dispatchable {

    private final ActionStore stateStore;
    private final AnalyticsTracker analytics;

    public ActionDispatcher() {
        stateStore = new ActionStore();
        analytics = AnalyticsTracker.getInstance();

        handleEvent(Dispatchable.INITIAL);
    }

    public void handleEvent(Dispatchable.Action action) {
        stateStore.addAction(action);
        if (action instanceof Dispatchable.Action.StateAction) {
            analytics.trackAction((Dispatchable.Action.StateAction) action);
        } else if (action instanceof Dispatchable.Action.ValueAction) {
            Dispatchable.Action.ValueAction valueAction = (Dispatchable.Action.ValueAction) action;
            analytics.trackValue(valueAction.getValue());
        }
    }
}
