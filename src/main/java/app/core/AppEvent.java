package app.core;

/**
 * A named data change on the event bus (update_history_list, update_last_his, show_measure_result
 * ...), with the record it concerns or null.
 */
public class AppEvent {
    public final String action;
    public final HeartRateRecord record;

    public AppEvent(String action, HeartRateRecord record) {
        this.action = action;
        this.record = record;
    }
}
