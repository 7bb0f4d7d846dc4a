/*
 * Checked exception that carries only what Exception carries; its four constructors forward
 * message and cause to the superclass.
 */
package udms.core.plugins.analyzer.exception;

public class WriteCDSException extends Exception {

  private static final long serialVersionUID = 1953198847972738292L;

  public WriteCDSException() {
  }

  public WriteCDSException(String message, Throwable cause) {
    super(message, cause);
  }

  public WriteCDSException(String message) {
    super(message);
  }

  public WriteCDSException(Throwable cause) {
    super(cause);
  }
}
