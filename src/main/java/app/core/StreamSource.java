package app.core;

/**
 * The source a ReadBuffer reads from.
 */
public class StreamSource {
    public static final StreamSource DEFAULT = new StreamSource();
}
