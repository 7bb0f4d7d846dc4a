/*
 * Records and removes the session user's rows in a role-privilege HBase table for namespaces, cts
 * and views. Each public method puts a kind prefix on the id and hands it to process, which takes
 * the role from the session. Adding writes one row keyed role+object+0 with an empty grantors set.
 * Removing scans the whole table and deletes every row whose key contains +object+, whatever its
 * role.
 */
package udms.core.security.accesscontrol.updater;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

import udms.core.udbc.session.api.SessionManager;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.ObjectUtils;

// update ROLE_PRIV_TABLE
public class PrivUpdater {
	private HTableInterface rolePrivTable;
	private SessionManager sessionManager;
	public PrivUpdater(SessionManager sessionManager, HTableInterface rolePrivTable) {
		this.rolePrivTable = rolePrivTable;
		this.sessionManager = sessionManager;
	}
	
	public void addNamespace(UUID sessionId, String namespaceId) throws IOException, SessionExpiredException, SessionNotFoundException {
		String str = "namespace:" + namespaceId;
		process(sessionId, str, true);
	}
	
	public void addCts(UUID sessionId, String ctsId) throws IOException, SessionExpiredException, SessionNotFoundException {
		String str = "cts:" + ctsId;
		process(sessionId, str, true);
	}
	
	public void addView(UUID sessionId, String viewId) throws IOException, SessionExpiredException, SessionNotFoundException {
		String str = "view:" + viewId;
		process(sessionId, str, true);
	}
	
	/**
	 * Removal is not limited to the caller's rows: process matches keys by object alone, so every
	 * role's row for this namespace goes.
	 */
	public void removeNamespace(UUID sessionId, String namespaceId) throws IOException, SessionExpiredException, SessionNotFoundException {
		String str = "namespace:" + namespaceId;
		process(sessionId, str, false);
	}
	
	public void removeCts(UUID sessionId, String ctsId) throws IOException, SessionExpiredException, SessionNotFoundException {
		String str = "cts:" + ctsId;
		process(sessionId, str, false);
	}
	
	public void removeView(UUID sessionId, String viewId) throws IOException, SessionExpiredException, SessionNotFoundException {
		String str = "view:" + viewId;
		process(sessionId, str, false);
	}
	
	/**
	 * @param dataObject cts, view or namespace prefixed by "cts:", "view:", or "namespace:"
	 * @param createOrDelete true if the action is to create, false to delete
	 */
	private void process(UUID sessionId, String dataObject, boolean createOrDelete) throws IOException, SessionExpiredException, SessionNotFoundException{
		// The session's user name serves as the role id; any session exception thrown here stops
		// the call before the table is touched.
		String roleId = sessionManager.getUserName(sessionId);
		if(createOrDelete){
			// For role "r1" adding "view:v7" the row key is "r1+view:v7+0"; getBytes uses the
			// platform default charset.
			Put put = new Put((roleId + "+" + dataObject + "+" + "0").getBytes());
			// The grantors column starts as a serialized empty set, so adding the same object
			// again resets its grantors to empty.
			Set<String> grantors = new HashSet<String>();
			put.add(HBaseTableFactory.RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes(),
					ObjectUtils.objectToByte(grantors));
			rolePrivTable.put(put);
		}else{
			Scan scan = new Scan();
			// Plus signs on both sides stop "view:v7" from matching the key "r1+view:v70+0".
			String snippet = "+" + dataObject + "+";
			// The scan has no range or filter, so every row in the table is fetched and matched on
			// the client.
			ResultScanner rs = rolePrivTable.getScanner(scan);
			try {
			Result result=null;
			while((result = rs.next()) != null){
				byte[] rowkey = result.getRow();				
				String row = Bytes.toString(result.getRow());
				if(row.contains(snippet)){
					// Deletes are sent one per row while the scanner is still open.
					Delete delete = new Delete(rowkey);
					rolePrivTable.delete(delete);
				}	
			}
			} finally {
				// Closing in finally frees the scanner even when a delete throws.
				rs.close();
			}
		}
	}
}
