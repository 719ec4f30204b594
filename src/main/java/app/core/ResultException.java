/*
 * Checked exception for a failed result, built from either a cause or a message.
 */
package app.core;

public final class ResultException extends Exception {
    public ResultException(Throwable cause) {
        super(cause);
    }

    public ResultException(String message) {
        super(message);
    }
}
