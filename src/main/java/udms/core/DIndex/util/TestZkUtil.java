/*
 * At class load, two ZooKeeper clients connect to MockConf.ZK_IP:ZK_PORT: a ZooKeeperImpl, whose
 * IOException is only logged and leaves zk null, and a ZkClient. The single JUnit test uses the
 * ZkClient to wipe the /udms/dindex tree. The other method prints this host's address.
 */
package udms.core.DIndex.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.I0Itec.zkclient.ZkClient;
import org.apache.log4j.Logger;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TestZkUtil {
	private static Logger logger = Logger.getLogger(TestZkUtil.class);
	private static ZooKeeperItf zk;
	private static ZkClient zkClient;
	
	static{
		try {
			zk = new ZooKeeperImpl(MockConf.ZK_IP + ":" + MockConf.ZK_PORT,
					30000);
		} catch (IOException e) {
			logger.error("Initial zookeeper failed");
		}
		zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);
	}
	
	
	@Test
	public void deleteDIndexDir(){
		logger.info("delete directory on zk: /udms/dindex");
		// deleteRecursive removes the node and all of its descendants.
		zkClient.deleteRecursive("/udms/dindex");
	}
	
	public void test() throws UnknownHostException{
		System.out.println(InetAddress.getLocalHost().getHostAddress());
	}
}
