package app.core;

import java.util.Calendar;

/**
 * Calendar arithmetic for the history chart's periods and the day labels. The "between" methods
 * give the distance whichever argument is later.
 */
public final class CalendarUtils {

    private CalendarUtils() {
    }

    /**
     * Whole hours between two times, rounded down.
     */
    public static int hoursBetween(long time1, long time2) {
        return (int) (Math.abs(time2 - time1) / 3600000L);
    }

    /**
     * Days between two times, rounded to the nearest day, so a 23- or 25-hour day at a clock
     * change still counts as one.
     */
    public static int daysBetween(long time1, long time2) {
        return (int) Math.round(Math.abs(time2 - time1) / 86400000.0);
    }

    /**
     * Months between the months of two dates (days ignored).
     */
    public static int monthsBetween(Calendar date1, Calendar date2) {
        int months1 = date1.get(Calendar.YEAR) * 12 + date1.get(Calendar.MONTH);
        int months2 = date2.get(Calendar.YEAR) * 12 + date2.get(Calendar.MONTH);
        return Math.abs(months1 - months2);
    }

    public static int yearsBetween(long time1, long time2) {
        Calendar date1 = Calendar.getInstance();
        date1.setTimeInMillis(time1);
        Calendar date2 = Calendar.getInstance();
        date2.setTimeInMillis(time2);
        return Math.abs(date1.get(Calendar.YEAR) - date2.get(Calendar.YEAR));
    }

    /**
     * Moves the calendar to midnight of its day.
     */
    public static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * How many days the day of date lies before the day of now: 0 the same day, 1 the day before,
     * negative for a later day.
     */
    public static int compareDays(Calendar date, Calendar now) {
        Calendar day = (Calendar) date.clone();
        startOfDay(day);
        Calendar today = (Calendar) now.clone();
        startOfDay(today);
        return (int) Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000.0);
    }

    /**
     * Whether both dates lie in one week, weeks starting on Monday as on the chart.
     */
    public static boolean isSameWeek(Calendar date1, Calendar date2) {
        return weekStart(date1) == weekStart(date2);
    }

    public static boolean isSameMonth(Calendar date1, Calendar date2) {
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR)
                && date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH);
    }

    private static long weekStart(Calendar date) {
        Calendar monday = (Calendar) date.clone();
        startOfDay(monday);
        // Days since Monday: Monday (2) gives 0, Sunday (1) gives 6.
        monday.add(Calendar.DATE, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return monday.getTimeInMillis();
    }
}
