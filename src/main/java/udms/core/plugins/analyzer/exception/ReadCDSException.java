/*
 * Checked exception with no fields of its own; each constructor passes its message, cause or both
 * unchanged to Exception.
 */
package udms.core.plugins.analyzer.exception;

public class ReadCDSException extends Exception {

  private static final long serialVersionUID = 5376338282924303112L;

  public ReadCDSException() {
  }

  public ReadCDSException(String message, Throwable cause) {
    super(message, cause);
  }

  public ReadCDSException(String message) {
    super(message);
  }

  public ReadCDSException(Throwable cause) {
    super(cause);
  }
}
