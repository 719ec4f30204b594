package app.core;

import android.app.Activity;

import com.garteno.heartrate.R;

/**
 * Puts a screen on the app's theme; call it before super.onCreate.
 */
public final class ThemeHelper {
    public static void apply(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
