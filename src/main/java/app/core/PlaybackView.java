package app.core;

/**
 * A view whose playback can be paused and resumed.
 */
public interface PlaybackView extends PlaybackControl {
}
