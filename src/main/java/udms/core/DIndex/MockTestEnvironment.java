/*
 * Builds the ZooKeeper node tree under /udms/dindex that DIndex tests expect: master, index
 * metadata, search shard maps, node metadata, metrics and liveness, the work queues,
 * subscriptions, definitions and plugins. Each path is first checked through the ZkClient. It is
 * created through ZkUtil.createPath on the ZooKeeperItf only when absent, so the method can be run
 * repeatedly against the same ensemble without touching nodes that already exist.
 */
package udms.core.DIndex;

import org.I0Itec.zkclient.ZkClient;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;

import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class MockTestEnvironment {
	/** logger */
	private static Logger logger = Logger.getLogger(MockTestEnvironment.class);

	/**
	 * Create zookeeper nodes for test.
	 * @throws KeeperException 
	 * @throws InterruptedException 
	 */
	public static void createDIndexZkEnvironment(ZooKeeperItf zk, ZkClient client) throws InterruptedException, KeeperException{
		
		// Both handles must reach the same ZooKeeper ensemble, because existence is judged on
		// client while nodes are made through zk. Parents such as /udms/dindex/nodes are listed
		// before their children.
		if (!client.exists("/udms/dindex")) {
		  ZkUtil.createPath(zk, "/udms/dindex");
		}
		if (!client.exists("/udms/dindex/master")) {
		  ZkUtil.createPath(zk, "/udms/dindex/master");
		}
		if (!client.exists("/udms/dindex/index_metadata")) {
		  ZkUtil.createPath(zk, "/udms/dindex/index_metadata");
		}
		if (!client.exists("/udms/dindex/search/shard2nodes")) {
		  ZkUtil.createPath(zk, "/udms/dindex/search/shard2nodes");
		}
		if (!client.exists("/udms/dindex/search/node2shards")) {
		  ZkUtil.createPath(zk, "/udms/dindex/search/node2shards");
		}
		if (!client.exists("/udms/dindex/nodes")) {
		  ZkUtil.createPath(zk, "/udms/dindex/nodes");
		}
		
		if (!client.exists("/udms/dindex/nodes/metadata")) {
		  ZkUtil.createPath(zk, "/udms/dindex/nodes/metadata");
		}
		// node metrics
	    if (!client.exists("/udms/dindex/nodes/metrics")) {
	      ZkUtil.createPath(zk, "/udms/dindex/nodes/metrics");
	    }
	    if (!client.exists("/udms/dindex/nodes/live")) {
	      ZkUtil.createPath(zk, "/udms/dindex/nodes/live");
	    }
		
		// work queue
	    if (!client.exists("/udms/dindex/work")) {
	      ZkUtil.createPath(zk, "/udms/dindex/work");
	    }
	    
	    // The path is spelled maste_queue here, and other code must use that exact spelling to
	    // find it.
	    if (!client.exists("/udms/dindex/work/maste_queue")) {
	      ZkUtil.createPath(zk, "/udms/dindex/work/maste_queue");
	    }
	    if (!client.exists("/udms/dindex/work/node_queues")) {
	      ZkUtil.createPath(zk, "/udms/dindex/work/node_queues");
	    }
	    
	    // subscription
	    if (!client.exists("/udms/dindex/subscription")) {
	      ZkUtil.createPath(zk, "/udms/dindex/subscription");
	    }
	    
	    // definition
	    if (!client.exists("/udms/dindex/definition")) {
	      ZkUtil.createPath(zk, "/udms/dindex/definition");
	    }
	    
	    // plugins
	  	if (!client.exists("/udms/dindex/plugins")) {
	      ZkUtil.createPath(zk, "/udms/dindex/plugins");
	    }
	 }
}
