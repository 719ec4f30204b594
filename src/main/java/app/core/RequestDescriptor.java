package app.core;

/**
 * The request that an AdRequestInfo describes.
 */
public interface RequestDescriptor {
}
