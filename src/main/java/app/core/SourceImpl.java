package app.core;

/**
 * The Source that ComponentProvider gives by default.
 */
public class SourceImpl implements Source {
}
