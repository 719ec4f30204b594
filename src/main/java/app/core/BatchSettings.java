/*
 * Extends the base settings with an int-taking withValue and a flags setter.
 */
package app.core;

public interface BatchSettings extends BaseSettings {

    BatchSettings withValue(int value);

    void setFlags(int flags);
}
