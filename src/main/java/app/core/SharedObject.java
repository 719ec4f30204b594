package app.core;

/**
 * The object SharedInstance shares.
 */
public class SharedObject {
}
