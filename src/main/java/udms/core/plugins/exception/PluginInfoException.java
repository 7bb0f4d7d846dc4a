package udms.core.plugins.exception;

/**
 * Exception thrown when plugin info cannot be read or written.
 *
 */

public class PluginInfoException extends Exception 
{
	/**
	 * Checked, and outside the PluginPoolException hierarchy. IndexerInfo throws it from its XML
	 * read and write.
	 */
	public PluginInfoException() 
	{
	    super();
	}
	    
	public PluginInfoException(String message) 
	{
	    super(message);
	}
	   
	public PluginInfoException(Throwable cause) 
	{
	    super(cause);
	}
	   
	public PluginInfoException(String message, Throwable cause)
	{
	    super(message, cause);
	}
}
