package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

/**
 * Live waveform of the measure screen: the last 200 samples, newest at the right edge, x over the
 * last timeWindow seconds and y scaled between the minimum and maximum of the last scaleWindow
 * seconds.
 */
public class HeartRateGraphView extends View {
    public final double[] times = new double[200];
    public final double[] values = new double[200];
    public final ArrayList<Point> points = new ArrayList<>();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int sampleCount = 0;
    public double minValue;
    public double maxValue;
    public double scaleWindow = 5.0;
    public double timeWindow = 5.0;
    public float[] lines;

    public class Point {
        public final float x;
        public final float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public HeartRateGraphView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void clear() {
        sampleCount = 0;
        java.util.Arrays.fill(times, 0);
        java.util.Arrays.fill(values, 0);
        points.clear();
        lines = null;
        invalidate();
    }

    /**
     * Adds one sample, its time in milliseconds, and recomputes the line segments.
     */
    public void addPoint(long time, float v) {
        int width = getWidth();
        int height = getHeight();
        sampleCount += 1;
        // shift the history by one sample and put the new one in front
        System.arraycopy(times, 0, times, 1, times.length - 1);
        System.arraycopy(values, 0, values, 1, values.length - 1);
        values[0] = v;
        times[0] = time / 1000.0;
        maxValue = values[0];
        minValue = values[0];
        double newestTime = times[0];
        for (int i = 0; i < 200; i++) {
            if (values[i] < minValue) minValue = values[i];
            if (values[i] > maxValue) maxValue = values[i];
            if (!(newestTime - times[i] <= scaleWindow)) break;
        }
        double range = maxValue > minValue ? maxValue - minValue : 1.0;
        points.clear();
        points.add(new Point((float) (width - 2.0),
                (float) (height - (values[0] - minValue) / range * height)));
        for (int i = 1; i < 200; i++) {
            double x = width - width * (newestTime - times[i]) / timeWindow;
            double y = height - (values[i] - minValue) / range * height;
            if (i < sampleCount) points.add(new Point((float) x, (float) y));
            if (newestTime - times[i] > timeWindow) break;
        }
        // one segment (x1, y1, x2, y2) from each point's predecessor to the point
        lines = new float[points.size() * 4];
        int index = 0;
        for (int i = 0; i < points.size(); i++) {
            Point from = points.get(i == 0 ? 0 : i - 1);
            Point to = points.get(i);
            lines[index++] = from.x;
            lines[index++] = from.y;
            lines[index++] = to.x;
            lines[index++] = to.y;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lines != null) canvas.drawLines(lines, paint);
    }
}
