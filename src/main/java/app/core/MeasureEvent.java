package app.core;

/**
 * A named command on the event bus (START_MEASURE, STOP_MEASURE, CHANGE_TAB_FROM_MEASURE, SHOW_ADS
 * ...) with an int argument, -1 when it takes none.
 */
public class MeasureEvent {
    public final String name;
    public final int value;

    public MeasureEvent(String name, int value) {
        this.name = name;
        this.value = value;
    }
}
