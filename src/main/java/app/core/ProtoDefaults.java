/*
 * Holds one DefaultValues instance, created at class load, and returns it on every call.
 */
package app.core;

public abstract class ProtoDefaults {
    public static final DefaultValues DEFAULT_INSTANCE = new DefaultValues();

    public static DefaultValues getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
