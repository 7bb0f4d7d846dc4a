/*
 * Exercises DSearchNodeManager against a live ZooKeeper. One case starts a manager and publishes a
 * second one through the shared protocol; the other starts a manager and then two search nodes.
 * Both cases share the connections, the mock task model and the protocol created once in the
 * static block. They use fixed sleeps instead of assertions to give the cluster time.
 */
package udms.core.DIndex.master;

import java.io.File;
import java.io.IOException;

import org.I0Itec.zkclient.ZkClient;
import org.apache.log4j.Logger;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.DIndex.MockTaskModel;
import udms.core.DIndex.dexception.DIndexException;
import udms.core.DIndex.node.DSearchNode;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TestDSearchMaster {
	
	private static Logger logger 
		= Logger.getLogger(TestDSearchMaster.class); 
	private static ZooKeeperItf zk;
	
	private static ZkClient zkClient;
	private static InteractionProtocol protocol;
	private static DIndexConfiguration dconf;
	private static MockTaskModel tmodel;
	static{
		// On IOException only an error is logged and zk stays null.
		try {
			zk = new ZooKeeperImpl(MockConf.ZK_IP + ":" 
				+ MockConf.ZK_PORT, 30000);
		} catch (IOException e) {
			logger.error("Initial zookeeper failed");
		}
		zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		tmodel=new MockTaskModel();
		protocol = new InteractionProtocol(zkClient, dconf);
	}
	
	public void sleep(int second){
		try {
			// Converts seconds to milliseconds; an interrupt is printed and ends the wait early.
			Thread.sleep(second * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void testBecomePrimaryOrSecondMaster() throws DIndexException{
		DSearchNodeManager master1 = new DSearchNodeManager(protocol, true, dconf);
		master1.start();
		DSearchNodeManager master2 = new DSearchNodeManager(protocol, true, dconf);
		// Only master1 is started; master2 is published through the protocol, then master1 is
		// stopped and the test waits 60 seconds.
		protocol.publishMaster(master2);
		master1.stop();
		sleep(60);
	}
	@Test
	public void testManagingSearchNode() throws DIndexException{
		DSearchNodeManager master1 = new DSearchNodeManager(protocol, true, dconf);
		master1.start();
		DSearchNode node = new DSearchNode(protocol,tmodel ,dconf);
		node.start();
		// The 10-second gap separates the two node starts, and the 60-second wait comes before
		// showStructure is called.
		sleep(10);
		DSearchNode node2 = new DSearchNode(protocol,tmodel , dconf);
		node2.start();
		sleep(60);
		protocol.showStructure(true);
	}
}
