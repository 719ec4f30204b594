package app.core;

/**
 * A checked exception carrying either a cause or a message.
 */
public final class ResultException extends Exception {
    public ResultException(Throwable th) {
        super(th);
    }

    public ResultException(String str) {
        super(str);
    }
}
