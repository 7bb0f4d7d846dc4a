package udms.core.plugins.exception;

/**
 * Plugin exists exception is thrown when user tries to add a plugin to plug pool but
 * plugin with given type and name already exists.
 *
 */
public class PluginExistsException extends PluginPoolException {

  /**
   * Generated serial version UID.
   */
  private static final long serialVersionUID = -7772661391895215087L;

  /**
   * Plugin name.
   */
  private String _pluginName;


  /**
   * Get Plugin name.
   * @return the _pluginName
   */
  public String getPluginName() {
    // Null unless the one-argument constructor was used.
    return _pluginName;
  }


  public PluginExistsException() {
    super();
  }

  public PluginExistsException( String message, Throwable cause ) {
    super( message, cause );
  }

  /**
   * The argument is the plugin name, not a message. It is wrapped into the message and kept for
   * getPluginName().
   */
  public PluginExistsException( String message ) {
    super( "Plugin " + message + " already exists" );
    _pluginName = message;
  }

  public PluginExistsException( Throwable cause ) {
    super( cause );
  }

}
