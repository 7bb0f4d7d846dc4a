/*
 * Checked exception whose four constructors only forward an optional message and cause to
 * Exception; it adds no state of its own.
 */
package udms.core.plugins.analyzer.exception;

public class AnalyzerException extends Exception {

  private static final long serialVersionUID = 4208253404369412581L;

  public AnalyzerException() {
  }

  public AnalyzerException(String message, Throwable cause) {
    super(message, cause);
  }

  public AnalyzerException(String message) {
    super(message);
  }

  public AnalyzerException(Throwable cause) {
    super(cause);
  }
}
