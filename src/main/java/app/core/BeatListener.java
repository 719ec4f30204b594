package app.core;

/**
 * Receives BeatTracker's results: each beat candidate, each accepted beat, and the bpm with the
 * milliseconds of consistent rhythm so far.
 */
public interface BeatListener {
    void onBpm(int bpm, int pendingIntervalMs, int unused);

    void onCandidate(long t, int intervalMs);

    void onBeat(long t, int intervalMs);
}
