package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;

/**
 * The watch companion's own settings, in its own preferences file (not the phone's): the sensor
 * accuracy a reading needs to count, the limits of the low and high heart-rate alerts (under the
 * keys and with the defaults of the phone's settings) and the last heart rate measured.
 */
public final class Settings {
    public static int minAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    public static int lowHeartRateLimit = 50;
    public static int highHeartRateLimit = 120;

    private static SharedPreferences preferences;

    private Settings() {
    }

    public static void load(Context context) {
        preferences = context.getSharedPreferences("watch_settings", Context.MODE_PRIVATE);
        refresh();
    }

    public static void refresh() {
        minAccuracy = preferences.getInt("wear_require_acc", SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        lowHeartRateLimit = preferences.getInt("low_hr", 50);
        highHeartRateLimit = preferences.getInt("high_hr", 120);
    }

    public static void saveLastHeartRate(int heartRate, long time) {
        preferences.edit().putInt("last_heart_rate", heartRate).putLong("last_heart_rate_time", time).apply();
    }
}
