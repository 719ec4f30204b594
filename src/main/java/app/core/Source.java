package app.core;

/**
 * Model behind a Processor; ComponentProvider's screens read nothing from it.
 */
public interface Source {
}
