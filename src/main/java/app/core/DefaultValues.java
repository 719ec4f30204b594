package app.core;

/**
 * The default instance that ProtoDefaults holds.
 */
public class DefaultValues {
}
