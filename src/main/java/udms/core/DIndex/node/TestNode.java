/*
 * JUnit tests for DSearchNode, built on a mock task model and a live ZooKeeper connection. One
 * node is created and started in @BeforeClass and shared by every test. @AfterClass shuts it down
 * and closes the client. Several tests start or stop the search server, or disconnect and restart
 * the node. JUnit sets no method order, so a test may find the server or connection in whatever
 * state an earlier test left it.
 */
package udms.core.DIndex.node;

import java.io.File;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.ipc.Server;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.DIndex.MockTaskModel;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.util.DIndexConfiguration;

public class TestNode {
	private static Logger logger = Logger.getLogger(TestNode.class);

	/**
	 * Fully qualified class name that is passed as the server name to startSearchServer,
	 * stopSearchServer and the lookup methods.
	 */
	private static final String SERVER_NAME = "udms.core.DIndex.index.impl.lucene.LuceneServer";
	private static DSearchNode node;
	private static InteractionProtocol protocol;
	private static MockTaskModel tmodel;
	private static DIndexConfiguration dconf;
	private static ZkClient zkClient;

	/**
	 * @throws java.lang.Exception
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		tmodel = new MockTaskModel();
		zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		protocol = new InteractionProtocol(zkClient, dconf);
		node = new DSearchNode(protocol, tmodel, dconf);
		node.start();
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		// The null checks cover a setup that failed before the node or client was assigned.
		if (node != null) {
			node.shutdown();
		}
		if (zkClient != null) {
			zkClient.close();
		}
	}

	/**
	 * Test method for
	 * {@link udms.core.DIndex.node.DSearchNode#getModel()}.
	 */
	@Test
	public void testGetModel() {

		Assert.assertTrue(node.getModel() instanceof MockTaskModel);
	}

	/**
	 * Test method for {@link udms.core.DIndex.node.DSearchNode#getServer(String)}.
	 */
	@Test
	public void testGetServer() throws Exception {
		// The server is started first so the lookup by name can succeed. An empty name must give
		// null. The final stop leaves the server stopped.
		node.startSearchServer(SERVER_NAME);
		Server server1 = node.getServer(SERVER_NAME);
		Assert.assertTrue(server1 != null);
		server1 = node.getServer("");
		Assert.assertTrue(server1 == null);
		node.stopSearchServer(SERVER_NAME);
	}

	/**
	 * Test method for {@link udms.core.DIndex.node.DSearchNode#getContentServer(String)}.
	 */
	@Test
	public void testGetIContentServer() {
		IContentServer iserver = null;
		iserver = node.getContentServer("");
		Assert.assertTrue(iserver == null);
	}

	/**
	 * Test method for {@link udms.core.DIndex.node.DSearchNode#start()}.
	 */
	@Test
	public void testStart_Stop() {
		// Disconnects the shared node and starts it again; the only check is that it reports
		// running afterwards.
		node.disconnect();
		node.start();
		Assert.assertTrue(node.isRunning());
	}

	/**
	 * Test method for
	 * {@link udms.core.DIndex.node.DSearchNode#stopSearchServer(String)}.
	 */
	@Test
	public void testStop_StartSearchServer() {
		try {
			// Stops the server first, then checks that both lookups give null, then restarts it
			// and checks both are non-null. Any exception becomes an explicit failure carrying its
			// message. The server is left running for later tests.
			node.stopSearchServer(SERVER_NAME);
			Assert.assertTrue(node.getServer(SERVER_NAME) == null);
			Assert.assertTrue(node.getContentServer(SERVER_NAME) == null);
			node.startSearchServer(SERVER_NAME);
			Assert.assertTrue(node.getServer(SERVER_NAME) != null);
			Assert.assertTrue(node.getContentServer(SERVER_NAME) != null);
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("Stopping or starting the search server failed: " + e);
		}
	}

	/**
	 * Test method for {@link udms.core.DIndex.node.DSearchNode#disconnect()}.
	 */
	@Test
	public void testDisConnect_Reconnect() {
		// Has no assertion: it passes if disconnect followed by reconnect throws nothing.
		node.disconnect();
		node.reconnect();
	}

	/**
	 * Empty body, so it always passes.
	 */
	@Test
	public void testShutdown() {
	}

	/**
	 * Test method for {@link udms.core.DIndex.node.DSearchNode#getName()}.
	 */
	@Test
	public void testGetName() {
		logger.info(node.getName());
	}

	/**
	 * Test method for {@link udms.core.DIndex.node.DSearchNode#getContext()}.
	 */
	@Test
	public void testGetContext() {
		logger.info("Node Context: " + node.getContext());
		Assert.assertTrue(node.getContext() != null);
		Assert.assertTrue(node.getContext() instanceof NodeContext);

	}

	@Test
	public void testGetRPCServerPort() {
	}

	/**
	 * Test method for {@link udms.core.DIndex.node.DSearchNode#isRunning()}.
	 */
	@Test
	public void testIsRunning() {
		Assert.assertTrue(node.isRunning());
	}

	/**
	 * Test method for {@link udms.core.DIndex.node.DSearchNode#getRpcServer()}.
	 */
	@Test
	public void testGetRpcServer() throws Exception {
		// Starts the search server before reading the RPC server and does not stop it afterwards.
		node.startSearchServer(SERVER_NAME);
		Assert.assertTrue(node.getRpcServer() != null);
	}

	/**
	 * Test method for {@link udms.core.DIndex.node.DSearchNode#toString()}.
	 */
	@Test
	public void testToString() {
		logger.info(node.toString());
	}

	/**
	 * Test method for {@link udms.core.DIndex.node.DSearchNode#getProtocol()}.
	 */
	@Test
	public void testGetProtocol() {
		Assert.assertTrue(node.getProtocol() != null);
	}

}
