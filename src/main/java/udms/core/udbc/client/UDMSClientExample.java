package udms.core.udbc.client;

import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.udbc.client.impl.UDMSClient;

public class UDMSClientExample {
	/**
	 * Each call opens a new client that logs in as admin, and closes it again.
	 */
	public static CDS pop(CDSId cdsId) throws Exception {
		UDMSClient udmsClient = new UDMSClient("admin", "123");
		try {
			CDS cds = udmsClient.getCDS(cdsId.toString());
			return cds;
		} finally {
			udmsClient.close();
		}
	}
}
