package app.core;

/**
 * A work spec: its id and its generation.
 */
public class WorkSpecRecord {
    public String id;
    public int generation;

    public int getGeneration() {
        return generation;
    }
}
