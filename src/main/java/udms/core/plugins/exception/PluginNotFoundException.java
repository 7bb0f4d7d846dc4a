package udms.core.plugins.exception;

/**
 * Plugin not found exception is thrown when user tries to get or delete a plugin from plug pool but
 * plugin with given type and name does not exists.
 *
 */
public class PluginNotFoundException extends PluginPoolException {

  /**
   * Generated serial version UID.
   */
  private static final long serialVersionUID = -607955495082886711L;

  /**
   * Plugin name.
   */
  private String _pluginName;


  /**
   * Get Plugin name
   * @return the _pluginName
   */
  public String getPluginName() {
    // Null unless the one-argument constructor was used.
    return _pluginName;
  }


  public PluginNotFoundException() {
  }

  public PluginNotFoundException( String message, Throwable cause ) {
    super( message, cause );
  }

  /**
   * The argument is the plugin name, not a message. It is wrapped into the message and kept for
   * getPluginName().
   */
  public PluginNotFoundException( String message ) {
    super( "Plugin " + message + " does not exist" );
    _pluginName = message;
  }

  public PluginNotFoundException( Throwable cause ) {
    super( cause );
  }

}
