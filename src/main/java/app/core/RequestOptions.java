package app.core;

import java.util.Set;

/**
 * The options of a request.
 */
public interface RequestOptions {
    Set getTypes();

    boolean isEnabled();

    int getMode();

    boolean isSecondaryEnabled();
}
