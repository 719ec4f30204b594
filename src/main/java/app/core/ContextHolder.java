/*
 * Keeps one context, set once at construction, for its holders.
 */
package app.core;

import android.content.Context;

/**
 * Holds a context.
 */
public class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
