/*
 * Declares the verbose-logging config flag under the key "gads:log:verbose_enabled", with a
 * default of false.
 */
package app.core;

public abstract class VerboseLogFlags {
    public static final ConfigFlag verboseLoggingEnabled = ConfigFlag.define("gads:log:verbose_enabled", false);
}
