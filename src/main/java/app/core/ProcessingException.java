/*
 * Checked exception whose constructors accept a Config but discard it, keeping only an optional
 * cause.
 */
package app.core;

public final class ProcessingException extends Exception {

  public ProcessingException(Config config) {}
  public ProcessingException(Config config, Throwable cause) {super(cause);}

}
