/*
 * Exception based on the base exception that wraps a cause or carries none.
 */
package app.core;

public class WrappedException extends BaseException {

  public WrappedException() {
  }

  public WrappedException(Throwable cause) {
    super(cause);
  }
}
