/*
 * Holds one process-wide static flag. While it is set, MeasureService refuses to measure, and test
 * mode no longer skips the charging check.
 */
package com.garteno.heartrate;

import android.app.Application;

public class MyApplication extends Application {

    public static boolean active;

    public static void setActive() {
        active = true;
    }
    public static boolean isActive() {
        return active;
    }
    public static void clearActive() {
        active = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
