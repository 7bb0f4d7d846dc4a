/*
 * Checked exception declared by the PluginPool methods; PluginExistsException and
 * PluginNotFoundException extend it, and every constructor here only forwards message and cause to
 * Exception.
 */
package udms.core.plugins.exception;

/**
 * General exception thrown on any plugin pool error.
 *
 */
public class PluginPoolException extends Exception {

  public PluginPoolException() {
  }

  public PluginPoolException( String message, Throwable cause ) {
    super( message, cause );
  }

  public PluginPoolException( String message ) {
    super( message );
  }

  public PluginPoolException( Throwable cause ) {
    super( cause );
  }

  /**
   * Static nested subclass, so it is created without an outer instance and any catch of
   * PluginPoolException also catches it.
   */
  public static class PluginInfoNotFoundException extends PluginPoolException {
    public PluginInfoNotFoundException() {
    }

    public PluginInfoNotFoundException( String message ) {
      super( message );
    }

    public PluginInfoNotFoundException( Throwable cause ) {
      super( cause );
    }

    public PluginInfoNotFoundException( String message, Throwable cause ) {
      super( message, cause );
    }
  }
}
