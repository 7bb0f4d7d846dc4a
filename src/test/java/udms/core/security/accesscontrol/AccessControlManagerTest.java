/*
 * Tests AccessControlManager against live HBase tables: logins, creating users and groups,
 * granting and revoking CTS privileges, and granting roles between groups. A small SessionManager
 * backed by an in-memory map gives the user name for each session id. open follows the login
 * steps, so each new session gets a role cache loaded at that moment. Tests make user and group
 * names with nanoTime suffixes and drop them in finally blocks.
 */
package udms.core.security.accesscontrol;

import static org.junit.Assert.fail;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.security.accesscontrol.OperationTypes.CtsOp;
import udms.core.security.accesscontrol.exception.LoginException;
import udms.core.security.accesscontrol.exception.LoopDetectedException;
import udms.core.security.accesscontrol.exception.NoPermissionException;
import udms.core.security.accesscontrol.privilege.CtsPriv;
import udms.core.security.encryption.EncryptUtils;
import udms.core.udbc.session.api.Session;
import udms.core.udbc.session.api.SessionManager;
import udms.core.utils.HBaseTableFactory;

/**
 * Needs HBase with its ZooKeeper on 127.0.0.1:2181. Works on the tables Role and RolePriv with
 * names of its own, and drops the roles it creates.
 */
public class AccessControlManagerTest {
	/**
	 * Maps each session id to its user name; the anonymous manager's methods all read or change
	 * this one map.
	 */
	private static final Map<UUID, String> users = new ConcurrentHashMap<UUID, String>();
	/** Sessions only map ids to user names here; the rest of a session plays no part. */
	private static final SessionManager sessions = new SessionManager() {
		public String getUserName(UUID id) { return users.get(id); }
		public UUID newSession(String user) { UUID id = UUID.randomUUID(); users.put(id, user); return id; }
		public Session getSession(UUID id) { return null; }
		public int getSessionNumber() { return users.size(); }
		public void destorySession(UUID id) { users.remove(id); }
	};
	private static AccessControlManager acm;

	@BeforeClass
	public static void setUp() throws Exception {
		// The admin logs in below with this same password string.
		acm = new AccessControlManager(sessions, new HBaseTableFactory("127.0.0.1", "2181"), "123");
	}

	/** As ConnectionImpl.open: login with the MD5 of the password, new session, role cache. */
	private static UUID open(String user, String password) throws Exception {
		acm.login(user, EncryptUtils.encryptPwd(password));
		UUID id = sessions.newSession(user);
		// The role cache is loaded when a session opens, so the tests open a fresh session after
		// each grant or revoke to see its effect.
		acm.setRoleCache(id, user);
		return id;
	}

	@Test
	public void seededAdminLogsInOnlyWithItsPassword() throws Exception {
		open("admin", "123");
		try {
			// A wrong password must throw LoginException before any session is made.
			open("admin", "124");
			fail("wrong password accepted");
		} catch (LoginException expected) {
		}
	}

	@Test
	public void adminRevokesWhatAnOwnerGranted() throws Exception {
		UUID admin = open("admin", "123");
		String owner = "owner" + System.nanoTime(), reader = "reader" + System.nanoTime();
		String cts = "aclns:books" + System.nanoTime();
		RoleAttributes plain = new RoleAttributes(false, false, false, false, false, true, EncryptUtils.encryptPwd("pw"));
		acm.createUser(admin, owner, plain);
		acm.createUser(admin, reader, plain);
		CtsPriv select = new CtsPriv(cts, CtsOp.SELECT);
		try {
			UUID ownerSession = open(owner, "pw");
			// The owner registers the CTS first and then grants SELECT from a new session; the
			// reader's check passes without throwing.
			acm.getUpdater().addCts(ownerSession, cts);
			acm.grant(open(owner, "pw"), reader, select);
			acm.hasCTSPrivilege(open(reader, "pw"), cts, CtsOp.SELECT);
			// The admin revokes a privilege that it did not grant, and the reader's next fresh
			// session must then be refused.
			acm.revoke(admin, reader, select);
			try {
				acm.hasCTSPrivilege(open(reader, "pw"), cts, CtsOp.SELECT);
				fail("revoked privilege still granted");
			} catch (NoPermissionException expected) {
			}
		} finally {
			// Cleanup drops the reader, then removes the CTS, then drops the owner.
			acm.dropUser(admin, reader);
			acm.getUpdater().removeCts(admin, cts);
			acm.dropUser(admin, owner);
		}
	}

	@Test
	public void grantLetsUserSelectAndRevokeStopsIt() throws Exception {
		UUID admin = open("admin", "123");
		String user = "user" + System.nanoTime();
		String cts = "aclns:books";
		acm.createUser(admin, user, new RoleAttributes(false, false, false, false, false, true,
				EncryptUtils.encryptPwd("pw")));
		CtsPriv select = new CtsPriv(cts, CtsOp.SELECT);
		acm.grant(admin, user, select);
		acm.hasCTSPrivilege(open(user, "pw"), cts, CtsOp.SELECT);
		acm.revoke(admin, user, select);
		try {
			acm.hasCTSPrivilege(open(user, "pw"), cts, CtsOp.SELECT);
			fail("revoked privilege still granted");
		} catch (NoPermissionException expected) {
		} finally {
			acm.dropUser(admin, user);
		}
	}

	@Test
	public void grantRoleRefusesLoop() throws Exception {
		UUID admin = open("admin", "123");
		String g1 = "group1" + System.nanoTime(), g2 = "group2" + System.nanoTime();
		acm.createGroup(admin, g1, new RoleAttributes());
		acm.createGroup(admin, g2, new RoleAttributes());
		// Once g1 and g2 are linked one way, granting the reverse would close a cycle and must
		// throw LoopDetectedException.
		acm.grantRole(admin, g1, g2);
		try {
			acm.grantRole(admin, g2, g1);
			fail("loop not detected");
		} catch (LoopDetectedException expected) {
		} finally {
			// The first grant is revoked before both groups are dropped.
			acm.revokeRole(admin, g1, g2);
			acm.dropGroup(admin, g1);
			acm.dropGroup(admin, g2);
		}
	}
}
