/*
 * Preference dialog for choosing a reminder time of day with a TimePicker. onCreate loads the
 * stored millisecond time into a calendar, and onCreateDialogView creates the picker.
 * onBindDialogView then copies the calendar's hour and minute into the picker. onDialogClosed
 * writes the chosen time back to the preference and reschedules the reminder. Binding works only
 * after both the calendar and the picker exist.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import com.garteno.heartrate.R;
import com.garteno.heartrate.ui.setting.TimePreference;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReminderTimeDialog extends androidx.preference.PreferenceDialogFragmentCompat {
    public Calendar calendar;
    public TimePreference preference;
    /**
     * Stays null until onCreateDialogView runs; binding and closing both dereference it.
     */
    public TimePicker timePicker = null;

    public ReminderTimeDialog(TimePreference timePreference) {
        this.preference = timePreference;
        Bundle bundle = new Bundle();
        // PreferenceDialogFragmentCompat reads the key of its preference from the "key" argument.
        bundle.putString("key", timePreference.getKey());
        setArguments(bundle);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requireActivity().getWindow().setSoftInputMode(2);
        this.calendar = new GregorianCalendar();
        // The stored long is used as a calendar time in milliseconds. The given default applies
        // when nothing is stored.
        this.calendar.setTimeInMillis(this.preference.getSharedPreferences().getLong(getString(R.string.settings_key_reminder_time), 43200L));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, so the picker receives a 0–23
        // hour.
        this.timePicker.setHour(this.calendar.get(11));
        this.timePicker.setMinute(this.calendar.get(12));
    }

    @Override
    public View onCreateDialogView(Context context) {
        this.timePicker = new TimePicker(getContext());
        return this.timePicker;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Only the hour and minute are replaced. The date, seconds and milliseconds keep the
            // values loaded in onCreate.
            this.calendar.set(11, this.timePicker.getHour());
            this.calendar.set(12, this.timePicker.getMinute());
            // The change listener can reject the value. Only an accepted value is saved and
            // rescheduled.
            if (this.preference.callChangeListener(this.calendar.getTimeInMillis())) {
                this.preference.setTimeMillis(this.calendar.getTimeInMillis());
                ReminderScheduler reminderScheduler = new ReminderScheduler(getContext());
                // The existing schedule is cancelled first, then a new one is set at the new time.
                reminderScheduler.cancel();
                reminderScheduler.schedule(this.calendar.getTimeInMillis());
            }
        }
    }
}
