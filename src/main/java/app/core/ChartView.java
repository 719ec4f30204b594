/*
 * Declares a chart's data, renderer factory and visible x-axis bounds.
 */
package app.core;

public interface ChartView extends ChartComponent {

    RecordList getData();

    ChartRenderer createRenderer(ChartGestures.ChartGestureListener renderer);

    float getHighestVisibleX();

    float getLowestVisibleX();


}
