package com.garteno.heartrate.ui.setting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * The reminder time on the settings screen. SettingsFragment opens ReminderTimeDialog for it, which
 * stores the picked time here, in milliseconds under the preference's key.
 */
public class TimePreference extends DialogPreference {

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimeMillis(long timeMillis) {
        persistLong(timeMillis);
    }
}
