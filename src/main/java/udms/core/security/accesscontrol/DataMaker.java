/*
 * Seeds and prints the HBase tables behind access control. The constructor opens the role,
 * role-privilege, audit log and audit configuration tables through the factory and keeps them in
 * fields for the write methods. roleData writes an admin row with every role flag true and an
 * encrypted password, rolePrivData writes one grant row whose key joins role, target and
 * operation, and auditLogData writes ten audit entries and then scans them back. showRoleData and
 * showRolePrivData open a fresh table handle on each call and close it with their scanner;
 * showLogData reuses the field handle and closes only its scanner.
 */
package udms.core.security.accesscontrol;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

import udms.core.security.audit.AuditLog;
import udms.core.security.audit.AuditOperationType;
import udms.core.security.encryption.EncryptUtils;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.HBaseTableFactory.Audit_Cf;
import udms.core.utils.HBaseTableFactory.RolePriv_Cf;
import udms.core.utils.HBaseTableFactory.Role_Cf;
import udms.core.utils.HBaseTableFactory.UDMS_Table;
import udms.core.utils.ObjectUtils;

public class DataMaker {
	/**
	 * Kept so the show methods can open and close their own table handles.
	 */
	private HBaseTableFactory factory;
	private HTableInterface roleTable;
	private HTableInterface rolePrivTable;
	private HTableInterface auditLogTable;
	private HTableInterface auditConfTable;
	public DataMaker(HBaseTableFactory factory) throws IOException {
		this.factory = factory;
		roleTable = this.factory.getTable(HBaseTableFactory.UDMS_Table.ROLE_TABLE);
		rolePrivTable = this.factory.getTable(HBaseTableFactory.UDMS_Table.ROLEPRIV_TABLE);
		auditLogTable = this.factory.getTable(HBaseTableFactory.UDMS_Table.AUDIT_TABLE);
		auditConfTable = this.factory.getTable(HBaseTableFactory.UDMS_Table.AUDITCONF_TABLE);
	}
	
	public void roleData(String adminPassword) throws IOException {
		// The row key is the literal role name.
		Put put = new Put("admin".getBytes());
		// RoleAttributes turns a null password into an empty string, so getPassword below never
		// returns null.
		RoleAttributes roleAttrs = new RoleAttributes(true, true, true, true, true, true,
				EncryptUtils.encryptPwd(adminPassword));
		// Bytes.toBytes stores each flag as a single byte, so readers must decode it with
		// Bytes.toBoolean, as showRoleData does for login.
		put.add(Role_Cf.ROLEINFO.bytes, "superuser".getBytes(), Bytes.toBytes(roleAttrs.isSuperuser()));
		put.add(Role_Cf.ROLEINFO.bytes, "createRole".getBytes(), Bytes.toBytes(roleAttrs.canCreateRole()));
		put.add(Role_Cf.ROLEINFO.bytes, "createNamespace".getBytes(), Bytes.toBytes(roleAttrs.canCreateNamespace()));
		put.add(Role_Cf.ROLEINFO.bytes, "definitionManager".getBytes(), Bytes.toBytes(roleAttrs.isDefinitionManager()));
		put.add(Role_Cf.ROLEINFO.bytes, "pluginManager".getBytes(), Bytes.toBytes(roleAttrs.isPluginManager()));
		put.add(Role_Cf.ROLEINFO.bytes, "login".getBytes(), Bytes.toBytes(roleAttrs.canLogin()));
		// The password uses String.getBytes with the platform default charset, unlike the flag
		// columns.
		put.add(Role_Cf.ROLEINFO.bytes, "password".getBytes(), roleAttrs.getPassword().getBytes());
		roleTable.put(put);


	}
	
	public void rolePrivData(String roleId, String type, String id, String op) throws IOException {
		// The key is roleId, "+", type and id joined with no separator, "+", op; for example
		// roleId "r1", type "cts:", id "t1" and op "3" give "r1+cts:t1+3".
		Put put = new Put((roleId +"+"+type +id +"+"+op).getBytes());
		Set<String> grantors = new HashSet<String>();
		// The grantor set always holds this single entry whatever the arguments, and ObjectUtils
		// serializes it into the grantors column.
		grantors.add("superuserA");
		put.add(RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes(), ObjectUtils.objectToByte(grantors));
		rolePrivTable.put(put);
	}

	
	public void auditConfData() {
		
	}
	
	public void auditLogData() throws IOException {
		// Each entry's time is this start value plus its loop index, giving ten consecutive
		// millisecond values.
		long time = System.currentTimeMillis();
		String ctsId = "ctsA";
		String userPre = "user";
		String cdsIdPre = "cds";
		for (int i = 0; i < 10; i ++) {
			AuditLog log;
			// Indices 0 to 4 record INSERT by userA on cds0 to cds4; indices 5 to 9 record SELECT
			// by userB on cdsX.
			if (i < 5) {
				if (i < 3) {
					log = new AuditLog(time+i, userPre+"A", cdsIdPre+i, AuditOperationType.INSERT);
				} else {
					log = new AuditLog(time+i, userPre+"A", cdsIdPre+i, AuditOperationType.INSERT);
				}
			} else {
				if (i < 8) {
					log = new AuditLog(time+i, userPre+"B", cdsIdPre+"X", AuditOperationType.SELECT);
				} else {
					log = new AuditLog(time+i, userPre+"B", cdsIdPre+"X", AuditOperationType.SELECT);
				}
			}
			
			// All ten puts use the same row key, ctsA.
			Put put = new Put(ctsId.getBytes());
			put.add(Audit_Cf.AUDITLOG.bytes, "time".getBytes(), Bytes.toBytes(log.getTime()));
			put.add(Audit_Cf.AUDITLOG.bytes, "user".getBytes(), Bytes.toBytes(log.getUser()));
			put.add(Audit_Cf.AUDITLOG.bytes, "cds".getBytes(), Bytes.toBytes(log.getCdsId()));
			// The operation is stored by its id, not by its name.
			put.add(Audit_Cf.AUDITLOG.bytes, "operation".getBytes(), Bytes.toBytes(log.getOp().getId()));
			auditLogTable.put(put);
		}
		showLogData();
	}
	
	public void showLogData() throws IOException {
		Scan scan = new Scan();
		// An unbounded Scan reads every row of the table.
		ResultScanner rs= auditLogTable.getScanner(scan);
		try {
			Result r;
			while ((r = rs.next()) != null) {
				System.out.println(Bytes.toString(r.getRow()));
			}
		} finally {
			// Closing in finally releases the scanner even if printing throws.
			rs.close();
		}
	}
	
	public void showRoleData() throws IOException {
		Scan scan = new Scan();
		// This local handle shadows the field and is closed in the outer finally, after the
		// scanner is closed.
		HTableInterface roleTable = factory.getTable(UDMS_Table.ROLE_TABLE);
		try {
			ResultScanner rs = roleTable.getScanner(scan);
			try {
				Result r;
				while((r = rs.next()) != null) {
					// Prints "U" when the login flag is true and "G" when it is false.
					boolean login = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "login".getBytes()));
					System.out.println(Bytes.toString(r.getRow()) +" : "+(login?"U":"G"));
				}
			} finally {
				rs.close();
			}
		} finally {
			roleTable.close();
		}
	}
	
	public void showRolePrivData() throws IOException {
		Scan scan = new Scan();
		HTableInterface rolePrivTable = factory.getTable(UDMS_Table.ROLEPRIV_TABLE);
		try {
			ResultScanner rs = rolePrivTable.getScanner(scan);
			try {
				Result r;
				while((r = rs.next()) != null) {
					System.out.println(Bytes.toString(r.getRow()));
				}
			} finally {
				rs.close();
			}
		} finally {
			rolePrivTable.close();
		}
	}
	
	/**
	 * Builds a factory for the cluster and only prints role and privilege rows; nothing is
	 * written.
	 */
	public static void main(String[] args) throws IOException {
		HBaseTableFactory factory = new HBaseTableFactory("192.168.1.111,192.168.1.112,192.168.1.113", "2181");
		DataMaker dm = new DataMaker(factory);
		dm.showRoleData();
		dm.showRolePrivData();
	}
}
