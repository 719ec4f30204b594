package app.core;

/**
 * The history filter chosen in the toolbar menu: id is the menu item's id.
 */
public class FilterEvent {
    public final String action;
    public final int id;

    public FilterEvent(String action, int id) {
        this.action = action;
        this.id = id;
    }
}
