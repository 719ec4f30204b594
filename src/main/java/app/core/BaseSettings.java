package app.core;

/**
 * The settings type that BatchSettings extends.
 */
public interface BaseSettings {
}
