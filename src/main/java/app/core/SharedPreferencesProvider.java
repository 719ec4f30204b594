/*
 * Supplies the default SharedPreferences for the context held by a ContextProvider. Each get call
 * repeats the lookup through the static providePreferences, and create is a plain factory for the
 * constructor.
 */
package app.core;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Provides the {@link SharedPreferences} instance obtained from the given {@link ContextProvider}.
 */
public final class SharedPreferencesProvider implements ValueProvider {
    public final ContextProvider contextProvider;

    public SharedPreferencesProvider(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static SharedPreferences providePreferences(ContextProvider contextProvider) {
        // The context is read from the provider on every call, so it is never captured at
        // construction time.
        return (SharedPreferences)Requires.checkNotNull(PreferenceManager.getDefaultSharedPreferences(contextProvider.getContext()));
    }

    public static SharedPreferencesProvider create(ContextProvider contextProvider) {
        return new SharedPreferencesProvider(contextProvider);
    }

    /**
     * Nothing is cached; each call performs a fresh lookup.
     */
    @Override public SharedPreferences get() {
        return providePreferences(contextProvider);
    }
}
