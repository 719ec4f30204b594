/*
 * Turns paired x and y samples into percentages of where each x sits within the x range, scanning
 * from the end of the input until y falls more than window below its start. analyze reverses both
 * arrays in place, then computeDropPercents uses computeRange for the x minimum and maximum over
 * the samples it will scan. The arrays and range live in fields shared by these methods, so one
 * instance must not analyze two inputs at once.
 */
package app.core;

import java.util.ArrayList;

public class SignalTrendAnalyzer {
    public final double window = 32.0d;

    public double[] xValues;
    public double minX, minY;
    public double maxX, maxY;

    public double[] yValues;

    public double maxValue;
    public double scaleMax = 500.0d;
    public final double fullScale = 100.0d;

    public double minValue;

    // Finds the range of xValues over the leading samples whose y lies within the window of the first one.
    public final void computeRange(int count) {
        double distance;
        double limit;
        double[] values = this.xValues;
        double first = values[0];
        this.minValue = first;
        this.maxValue = first;
        double firstY = this.yValues[0];
        int i = 0;
        // Index i is processed before its drop is tested, so the first sample beyond the window
        // still counts toward the range; count also bounds the scan.
        do {
            if (i >= count) {
                return;
            }
            double value = values[i];
            if (value < this.minValue) {
                this.minValue = value;
            }
            if (value > this.maxValue) {
                this.maxValue = value;
            }
            // Drop is measured from the first y, e.g. firstY 100 and y 60 gives 40, which exceeds
            // 32 and ends the scan after this sample.
            distance = firstY - this.yValues[i];
            limit = this.window;
            i++;
        } while (distance <= limit);
    }

    public final ArrayList computeDropPercents(double[] values) {
        ArrayList l = new ArrayList();
        // The count comes from values, so yValues and xValues must be at least this long.
        int length = values.length;
        // The range uses the same stopping rule as the loop below, so every x given a percent lies
        // between min and max and the percent stays in 0 to 100.
        computeRange(length);
        double firstY = this.yValues[0];
        // Index 0 is skipped; it only seeds the range and the reference y.
        for (int i = 1; i < length; i++) {
            double value = this.xValues[i];
            double min = this.minValue;
            // Example: min 10, max 30, x 15 gives 100 - 5 / 20 * 100 = 75, and x at the maximum
            // gives 0; if all scanned x are equal, 0/0 makes the percent NaN.
            double percent = 100.0d - (value - min) / (this.maxValue - min) * 100.0d;
            if (i < length) {
                l.add(Double.valueOf(percent));
            }
            // The sample is added before this test, so the list ends with the first sample beyond
            // the window.
            if (firstY - this.yValues[i] > this.window) {
                break;
            }
        }
        return l;
    }

    public ArrayList analyze(double[] xs, double[] ys) {
        // Empty input returns null rather than an empty list.
        if (xs.length <= 0 || ys.length <= 0) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        this.minX = 0.0d;
        this.maxY = 100.0d;
        this.minY = 0.0d;
        this.maxX = 100.0d;
        this.yValues = ys;
        this.xValues = xs;
        int i = 0;
        // Reverses the caller's arrays in place, so they stay reversed afterwards and the scan
        // starts from the last original sample.
        for (int j = 0; j < this.yValues.length / 2; j++) {
            double[] reversedY = this.yValues;
            double swap = reversedY[j];
            reversedY[j] = reversedY[(reversedY.length - j) - 1];
            reversedY[(reversedY.length - j) - 1] = swap;
        }
        while (true) {
            double[] reversedX = this.xValues;
            if (i >= reversedX.length / 2) {
                break;
            }
            double swap = reversedX[i];
            reversedX[i] = reversedX[(reversedX.length - i) - 1];
            reversedX[(reversedX.length - i) - 1] = swap;
            i++;
        }
        return computeDropPercents(xs);
    }
}
