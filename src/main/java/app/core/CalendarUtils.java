package app.core;

import java.util.Calendar;

/**
 * Calendar arithmetic on whole days.
 */
public final class CalendarUtils {
    private CalendarUtils() {
    }

    /**
     * How many calendar days date lies before now: 0 on the same day, 1 the day before, negative
     * for a later day.
     */
    public static int compareDays(Calendar date, Calendar now) {
        Calendar from = (Calendar) date.clone();
        Calendar to = (Calendar) now.clone();
        startOfDay(from);
        startOfDay(to);
        // Rounded, so a daylight-saving shift of an hour does not change the count.
        return (int) Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 86400000d);
    }

    /**
     * Moves the calendar back to midnight of its day.
     */
    public static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
