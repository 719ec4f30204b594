package common;

/**
 * The watch companion's debug switch. In test mode MeasureService measures while charging too
 * (unless the app is active) and, when the measurement ends, saves the fixed test value.
 */
public final class DebugFlags {
    public static boolean testMode = false;
}
