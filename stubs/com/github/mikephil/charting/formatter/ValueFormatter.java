package com.github.mikephil.charting.formatter;

/**
 * Stand-in for MPAndroidChart's ValueFormatter (the library is not served here): turns a value
 * (an axis position or an entry's value) into the text the chart draws. Callers override
 * getFormattedValue.
 */
public abstract class ValueFormatter {

    /**
     * Whole numbers without decimals, others with one: 72 -> "72", 72.25 -> "72.3".
     */
    public String getFormattedValue(float value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(java.util.Locale.US, "%.1f", value);
    }
}
