/*
 * Closable client handle that creates plain and prepared statements.
 */
package udms.core.udbc.client.api;

public interface ULClient
{
	public void close();
	public boolean isClosed();
	public Statement createStatement();
	public PreparedStatement prepareStatement(String usql);
}
