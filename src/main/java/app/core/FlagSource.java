package app.core;

/**
 * Three flags that FlagSnapshot copies.
 */
public class FlagSource {
    public boolean first;
    public boolean second;
    public boolean third;
}
