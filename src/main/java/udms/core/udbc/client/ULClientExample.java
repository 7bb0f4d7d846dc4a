/*
 * Connects as admin, switches to namespace test and inserts one simData record, then closes the
 * client; any exception propagates out of main and skips the close.
 */
package udms.core.udbc.client;

import udms.core.udbc.client.api.Statement;
import udms.core.udbc.client.api.ULClient;
import udms.core.udbc.client.impl.UDMSClient;

public class ULClientExample {

	public static void main(String[] args) throws Exception {

		ULClient ulClient = new UDMSClient("admin", "123");
		Statement statement = ulClient.createStatement();

		statement.executeUpdate("use test");
		statement
				.executeUpdate("insert into simData (node,sim) values (1,0.2|1.3)");
		ulClient.close();

	}
}
