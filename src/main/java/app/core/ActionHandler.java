package app.core;

import java.util.Map;

/**
 * Handles an action on a target with its parameters.
 */
public interface ActionHandler {
    void handle(Object target, Map params);
}
