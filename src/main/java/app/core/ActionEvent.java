package app.core;

/**
 * A named request to the main screen on the event bus: HIDE_ADS, EXPORT_HISTORY.
 */
public class ActionEvent {
    public final String name;

    public ActionEvent(String name) {
        this.name = name;
    }
}
