/*
 * Builds a client pool for admin from conf/udms.properties with one initial and at most 50
 * connections, then loops without end: take a client, print the result of list namespace, return
 * the client, wait five seconds. Any Throwable from the show command is printed and the loop goes
 * on.
 */
package udms.core.udbc.client;

import java.io.IOException;

import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.udbc.client.api.Statement;
import udms.core.udbc.client.impl.UDMSClient;
import udms.core.udbc.client.impl.UDMSClientManager;
import udms.core.udbc.server.impl.ParseException;

public class UDMSClientManagerTest {
	public static void main(String[] args) throws NameSpaceNotFoundException,
			CTSNotFoundException, FeatureNameNotFoundException, BlobException,
			IllegalFeatureValueException, InvalidCDSException,
			FeatureTypeNotFoundException, TypeException, CDSException,
			CDSLockedException, IOException, ParseException, Exception {
		@SuppressWarnings("resource")
		UDMSClientManager udmsClientManager = new UDMSClientManager.Builder(
				"admin", "123", "conf/udms.properties").setInitConnection(1)
				.setMaxConnection(50).build();
		while (true) {

			UDMSClient udmsclient = udmsClientManager.getClient();
			Statement statement = udmsclient.createStatement();

			try {
				System.out.println(statement.executeShow("list namespace"));
			} catch (Throwable t) {
				System.out.println("haha: ");
				System.out.println(t.getMessage());
				t.printStackTrace();
			}

			// Runs after the catch, so the client goes back to the manager on every pass,
			// including a pass whose command failed.
			udmsClientManager.releaseClient(udmsclient);

			// 5000 ms between passes, so the pool is used once every five seconds.
			Thread.sleep(5000);

			System.out.println("end?!");
		}

	}
}
