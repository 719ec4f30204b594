package app.core;

import java.util.Map;

/**
 * Receives named events with their parameters.
 */
public interface ValueSink {
    void dispatchEvent(String name, Map params);
}
