package app.core;

/**
 * One coloured band of CustomSeekBar: its share of the width in percent and its colour resource.
 */
public class ColorRange {
    public float percent;
    public int colorRes;
}
