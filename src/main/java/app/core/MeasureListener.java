package app.core;

/**
 * A measurement source's run as its listener sees it: started, stopped (onStop, onReset) and
 * cancelled because the source cannot be registered.
 */
public interface MeasureListener {
    void onStart();

    void onStop();

    void onReset();

    void onCancelled();
}
