/*
 * Contract for a statement run with an array of query parameters.
 */
package udms.core.udbc.client.api;

public interface PreparedStatement {
	public ULClient getClient();
	public ResultSet executeQuery(String[] queryParameter);
	public void close();
	public int getFectchSize();
	public void setFectchSize(int rows);
}
