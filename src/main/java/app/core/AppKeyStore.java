package app.core;

import android.content.Context;

/**
 * The app's own preferences file, for the purchase and ad flags kept under literal keys.
 */
public class AppKeyStore extends KeyValueStore {

    public AppKeyStore(Context context) {
        super(context.getSharedPreferences("app_keys", Context.MODE_PRIVATE));
    }
}
