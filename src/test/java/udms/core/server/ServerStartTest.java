/*
 * Launches the server programs as child JVMs and checks them from outside. Each test calls start
 * to spawn a process, then polls with await until ports or ZooKeeper nodes show it is ready, and
 * then drives it through Thrift or Avro clients. The child Process and a ZooKeeper handle are
 * shared per test. connect opens the handle before each test, and stop kills the child and closes
 * the handle after it. port and listening read port numbers from PropertyReader and probe them
 * with a plain TCP connect; they are public static so other test classes reuse them.
 */
package udms.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.avro.ipc.NettyTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import udms.core.udbc.server.avro.impl.AvroConnection;
import udms.core.udbc.server.avro.impl.AvroLoginException;
import udms.core.udbc.server.avro.impl.AvroSessionNotFoundException;
import udms.core.udbc.server.avro.impl.AvroULProcessor;
import udms.core.udbc.server.avro.impl.AvroUUID;
import udms.core.udbc.server.thrift.impl.ThriftConnection;
import udms.core.udbc.server.thrift.impl.ThriftException;
import udms.core.udbc.server.thrift.impl.ThriftULProcessor;
import udms.core.udbc.server.thrift.impl.ThriftUUID;
import udms.core.utils.PropertyReader;

/**
 * Starts each program as the README does (its own JVM through the launcher, against the hosts)
 * and talks to it over its ports; the process output goes to target/<program>.log.
 */
public class ServerStartTest {
	/**
	 * Parent node whose children are the nodes a manager publishes; the node test compares its
	 * children before and after start.
	 */
	private static final String NODES = "/udms/subscription/NodeList";
	private Process process;
	/**
	 * Opened in connect before each test; its watcher ignores every event.
	 */
	private ZooKeeper zk;

	@Before
	public void connect() throws Exception {
		zk = new ZooKeeper("127.0.0.1:2181", 30000, e -> {
		});
		// Waits at most 100 × 100 ms = 10 s for the session to connect. The loop does not fail by
		// itself; later ZooKeeper calls run on whatever state the handle has reached.
		for (int i = 0; i < 100 && !zk.getState().isConnected(); i++)
			Thread.sleep(100);
	}

	@After
	public void stop() throws Exception {
		// Null when a test failed before calling start, so there is nothing to stop.
		if (process != null) {
			process.destroy();
			// Waiting for the exit means the next test's child does not start while this one still
			// holds the same ports.
			process.waitFor();
		}
		zk.close();
	}

	private void start(String main, String... args) throws IOException {
		// Surefire puts the test class path in this property; outside it the JVM's own class path
		// is used, so the child loads the same classes and conf.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The java launcher runs the launcher source file directly, with the fully qualified main
		// class and then the given arguments after it.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", cp, "stubs/JavaVersionLauncher.java",
				"udms.core.server." + main));
		cmd.addAll(Arrays.asList(args));
		// Output and errors merge into one log named after the main class, e.g.
		// target/UDMSMaster.log, which each start overwrites.
		process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/" + main + ".log")).start();
	}

	private void await(Callable<Boolean> done) throws Exception {
		// Polls once a second for up to 180 tries, about three minutes.
		for (int i = 0; i < 180; i++) {
			if (done.call())
				return;
			// Checked after each false poll, so a child that died fails the test at once with this
			// message instead of running out the timeout.
			assertTrue("the program ended", process.isAlive());
			Thread.sleep(1000);
		}
		fail("timed out");
	}

	public static int port(String key) {
		// If the property is null or not a decimal integer, parseInt throws NumberFormatException.
		return Integer.parseInt(PropertyReader.getProperty(key));
	}

	public static boolean listening(String key) {
		// A connect that succeeds means something listens, and try-with-resources closes the
		// socket at once; any IOException, such as a refused connection, counts as not listening.
		try (Socket s = new Socket("127.0.0.1", port(key))) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void masterBuildsItsBeansAndServesThrift() throws Exception {
		// Taken a second before the start, so a node written as soon as the child runs passes the
		// mtime check; a node left from an earlier run is older and fails it.
		final long t0 = System.currentTimeMillis() - 1000;
		start("UDMSMaster", "conf/master.xml", "conf/log4j.properties", "true");
		await(() -> listening("udms.ThriftUDBCPort") && listening("udms.ThriftConnectionPort"));
		// the job master's role distributor has written where the master listens
		Stat stat = zk.exists("/udms/role/Master", false);
		// The node must be both fresh and non-empty.
		assertTrue(stat.getMtime() >= t0 && stat.getDataLength() > 0);
	}

	@Test
	public void nodeServesAvroSessionsOnceItIsResponser() throws Exception {
		// Snapshot taken before start, so only nodes this child adds count as published.
		final List<String> before = zk.getChildren(NODES, false);
		start("UDMSManager", "conf/manager.xml", "conf/log4j.properties", "false");
		final List<String> published = new ArrayList<String>();
		await(() -> {
			// Refilled on each poll, because the lambda can only capture the list, not reassign
			// it.
			published.clear();
			published.addAll(zk.getChildren(NODES, false));
			// What is left is new; its first entry is taken as this child's node.
			published.removeAll(before);
			return !published.isEmpty();
		});
		// Without a role the node must keep both Avro ports closed.
		await(() -> !listening("udms.AvroConnectionPort") && !listening("udms.AvroUDBCPort"));
		// what the master writes when it gives the node its roles
		zk.setData(NODES + "/" + published.get(0), "ANALYZER;INDEXER;RESPONSER".getBytes(), -1);
		// The node registers under the host's address as InetAddress.getLocalHost resolves it,
		// which this JVM computes the same way.
		final String serverNode = "/udms/udmsServerNodes/" + InetAddress.getLocalHost().getHostAddress();
		await(() -> listening("udms.AvroConnectionPort") && listening("udms.AvroUDBCPort") && zk.exists(serverNode, false) != null);

		// One transceiver per port: the session is opened on the connection port, statements run
		// on the UDBC port, and one session id serves both.
		NettyTransceiver c = new NettyTransceiver(new InetSocketAddress("127.0.0.1", port("udms.AvroConnectionPort")));
		NettyTransceiver u = new NettyTransceiver(new InetSocketAddress("127.0.0.1", port("udms.AvroUDBCPort")));
		try {
			AvroConnection connection = SpecificRequestor.getClient(AvroConnection.class, c);
			AvroULProcessor processor = SpecificRequestor.getClient(AvroULProcessor.class, u);
			AvroUUID id = connection.open("admin", "123");
			connection.beat(id);
			processor.listNamespace(id);
			// After close the same id must be refused, and the exception carries that id back.
			connection.close(id);
			try {
				processor.listNamespace(id);
				fail("the session is still open");
			} catch (AvroSessionNotFoundException e) {
				assertEquals(id, e.sessionId);
			}
			try {
				connection.open("admin", "wrong");
				fail("a wrong password was accepted");
			} catch (AvroLoginException e) {
				assertEquals("Wrong Password", e.detail.toString());
			}
		} finally {
			c.close();
			u.close();
		}
	}

	@Test
	public void serverTestServesThriftSessions() throws Exception {
		start("ServerTest");
		await(() -> listening("udms.ThriftUDBCPort") && listening("udms.ThriftConnectionPort"));
		// Framed transport with the binary protocol on both ports, matching what the server is
		// expected to speak.
		TTransport c = new TFramedTransport(new TSocket("127.0.0.1", port("udms.ThriftConnectionPort")));
		TTransport u = new TFramedTransport(new TSocket("127.0.0.1", port("udms.ThriftUDBCPort")));
		c.open();
		u.open();
		try {
			ThriftConnection.Client connection = new ThriftConnection.Client(new TBinaryProtocol(c));
			ThriftUUID id = connection.open("admin", "123");
			connection.beat(id);
			connection.close(id);
			try {
				// Any ThriftException passes here; its contents are not checked.
				new ThriftULProcessor.Client(new TBinaryProtocol(u)).executeShow(id, "list namespace");
				fail("the session is still open");
			} catch (ThriftException e) {
			}
			try {
				connection.open("admin", "wrong");
				fail("a wrong password was accepted");
			} catch (ThriftException e) {
				// Only the end of the message is matched, so a prefix the server adds does not
				// matter.
				assertTrue(e.message.endsWith("Wrong Password"));
			}
		} finally {
			c.close();
			u.close();
		}
	}
}
