package udms.core.plugins.exception;

/**
 * This exception used to inform that the plugin has not started yet.
 *
 */
public class PluginNotStartException extends RuntimeException {

  /**
   * Unchecked, so it can be thrown from methods that declare no checked exceptions.
   */
  public PluginNotStartException() {
    super();
  }

  public PluginNotStartException( String message ) {
    super( message );
  }

  public PluginNotStartException( Throwable cause ) {
    super( cause );
  }

  public PluginNotStartException( String message, Throwable cause ) {
    super( message, cause );
  }

}
