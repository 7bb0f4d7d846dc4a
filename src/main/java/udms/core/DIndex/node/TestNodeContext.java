/*
 * Checks the NodeContext of a started DSearchNode. The context must point back to that node,
 * expose a non-null shard manager, and carry the protocol instance the node was built with. No
 * search server is started here, so the context's content server is expected to be null. The node
 * and ZooKeeper client are created once in @BeforeClass; this class has no teardown.
 */
package udms.core.DIndex.node;

import java.io.File;

import org.I0Itec.zkclient.ZkClient;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.DIndex.MockTaskModel;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.util.DIndexConfiguration;

public class TestNodeContext {
	private static Logger logger = Logger.getLogger(TestNodeContext.class);

	private static DSearchNode node;
	private static InteractionProtocol protocol;
	private static MockTaskModel tmodel;
	private static DIndexConfiguration dconf;
	private static ZkClient zkClient;

	private static NodeContext ncontext;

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
		// The context is read only after start(), and the same reference is shared by every test.
		ncontext = node.getContext();
	}

	/**
	 * Test method for {@link udms.core.DIndex.node.NodeContext#getNode()}.
	 */
	@Test
	public void testGetNode() {
		Assert.assertEquals(ncontext.getNode(), node);
	}

	/**
	 * Test method for {@link udms.core.DIndex.node.NodeContext#getShardManager()}.
	 */
	@Test
	public void testGetShardManager() {
		Assert.assertFalse(ncontext.getShardManager() == null);
	}

	/**
	 * Test method for {@link udms.core.DIndex.node.NodeContext#getProtocol()}.
	 */
	@Test
	public void testGetProtocol() {
		InteractionProtocol p = ncontext.getProtocol();
		Assert.assertTrue(p != null);
		// The protocol is the one passed to the DSearchNode constructor, so the context should
		// hand back an equal object.
		Assert.assertEquals(p, protocol);
	}

	/**
	 * Test method for
	 * {@link udms.core.DIndex.node.NodeContext#getContentServer()}.
	 */
	@Test
	public void testGetContentServer() {
		IContentServer server = ncontext.getContentServer();
		// Null is expected because nothing in this class starts a search server on the node.
		Assert.assertTrue(server == null);
	}

}
