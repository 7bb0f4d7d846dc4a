/*
 * Selects database t, then runs 5000 single-row inserts whose s1 and s2 both hold the loop index
 * as text, failing the test with the exception's text if any statement throws.
 */
package udms.core.udbc.client;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

import udms.core.store.exception.BlobException;

public class InsertTest {

	@SuppressWarnings("deprecation")
	@Test
	public void insertTest() {
		UdmsManager udmsManager = new UdmsManager();

		String cmd;
		try {
			udmsManager.executeUpdate("use t");
			for (int i = 0; i < 5000; i++) {
				// For i = 7 this builds insert into t(s1,s2) values ('7','7').
				cmd = "insert into t(s1,s2) values ('" + i + "','" + i + "')";
				udmsManager.executeUpdate(cmd);
			}
			udmsManager.close();
		} catch (BlobException e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		} catch (Exception e) {
			udmsManager.close();
			e.printStackTrace();
			Assert.fail(e.toString());
		}
	}
}
