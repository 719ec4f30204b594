package app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences file, for the purchase and ad flags kept under literal keys.
 */
public class AppKeyStore {
    public final SharedPreferences preferences;

    public AppKeyStore(Context context) {
        preferences = context.getSharedPreferences("app_keys", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
