package app.core;

/**
 * The configuration a ProcessingException is raised for.
 */
public interface Config {
}
