package app.core;

/**
 * Pauses and resumes playback.
 */
public interface PlaybackControl {
    void pause();

    void resume();
}
