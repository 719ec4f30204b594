package app.core;

import android.graphics.Canvas;

public abstract class CanvasUtils {

    public interface CanvasDrawer {
        void draw(Canvas canvas);
    }

    /**
     * Returns the save count to pass to Canvas.restoreToCount when the layer is finished.
     */
    public static int saveLayer(Canvas canvas, float f, float f2, float f3, float f4, int i) {
        return canvas.saveLayerAlpha(f, f2, f3, f4, i);
    }
}
