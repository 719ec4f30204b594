/*
 * Immutable bundle of request settings. RequestOptions callers read types, enabled, mode and
 * secondaryEnabled through the getters, and date, category, location and label are read as public
 * fields.
 */
package app.core;

import android.location.Location;

import java.util.Date;
import java.util.Set;

public final class FetchOptions implements RequestOptions {
    public final Date date;
    public final int category;
    /**
     * The set reference is stored as passed, so later changes the caller makes to that set show
     * through getTypes().
     */
    public final Set types;
    public final Location location;
    public final boolean enabled;
    public final int mode;
    public final boolean secondaryEnabled;
    public final String label;

    public FetchOptions(Date date, int category, Set types, Location location, boolean enabled, int mode, boolean secondaryEnabled, int reserved, String label) {
        this.date = date;
        this.category = category;
        this.types = types;
        this.location = location;
        this.enabled = enabled;
        this.mode = mode;
        this.secondaryEnabled = secondaryEnabled;
        this.label = label;
    }

    @Override
    public final Set getTypes() {
        return types;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final int getMode() {
        return mode;
    }

    @Override
    public final boolean isSecondaryEnabled() {
        return secondaryEnabled;
    }
}
