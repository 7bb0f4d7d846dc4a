/*
 * Helpers that prepare or reset ZooKeeper paths under /udms/dindex for DIndex tests, plus a test
 * that removes /Katta. createTDDir and createPluginDir each make a directory with three child
 * nodes in one pass. rebuild clears six subtrees and recreates them empty, without their former
 * children. Because rebuild leaves the definition and plugins parents in place, a later
 * createTDDir or createPluginDir finds them and adds no children.
 */
package udms.core.DIndex;

import java.util.List;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.junit.Test;

import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class MockZKUtil {
	
	public static void createTDDir(ZooKeeperItf zk )throws KeeperException, InterruptedException{
		String td_Dir = "/udms/dindex/definition";
		// Children are created only when the parent is missing; if /udms/dindex/definition already
		// exists, Index, Analysis and Search are neither checked nor added. The nodes are
		// persistent, carry no data and use the open ACL.
		if(zk.exists(td_Dir, false) == null){
			zk.create(td_Dir, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			zk.create(td_Dir + "/Index", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			zk.create(td_Dir + "/Analysis", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			zk.create(td_Dir + "/Search", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		}
	}
	
	public static void createPluginDir(ZooKeeperItf zk ) throws KeeperException, InterruptedException{
		String pluginDir = "/udms/dindex/plugins";
		// The same rule as createTDDir applies: an existing plugins node means no index, analysis
		// or search child is created.
		if( zk.exists(pluginDir, false) == null ){
			zk.create(pluginDir, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			zk.create(pluginDir + "/index", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			zk.create(pluginDir + "/analysis", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			zk.create(pluginDir + "/search", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		}
	}
	
	// option for rebuild ZkEnvironment 
	public static void rebuild(ZooKeeperItf zk, ZkClient zkClient) throws InterruptedException, KeeperException{
		// Deleting first means the unconditional createPath calls below find none of these six
		// paths in place. Other nodes, such as work queues, node metadata and metrics, are left as
		// they are.
		if(zkClient.exists("/udms/dindex/search/node2shards")){
	    	   zkClient.deleteRecursive("/udms/dindex/search/node2shards");
	    }
	    if(zkClient.exists("/udms/dindex/search/shard2nodes")){
	    	   zkClient.deleteRecursive("/udms/dindex/search/shard2nodes");
	    }
	    if(zkClient.exists("/udms/dindex/nodes/live")){
	    	   zkClient.deleteRecursive("/udms/dindex/nodes/live");
	    }
	    if(zkClient.exists("/udms/dindex/subscription")){
	    	   zkClient.deleteRecursive("/udms/dindex/subscription");
	    }
	    if(zkClient.exists("/udms/dindex/plugins")){
	    	   zkClient.deleteRecursive("/udms/dindex/plugins");
	    }
	    if(zkClient.exists("/udms/dindex/definition")){
	    	   zkClient.deleteRecursive("/udms/dindex/definition");
	    }
	    

	      if ((!zkClient.exists("/udms/dindex"))) {
	         ZkUtil.createPath(zk, "/udms/dindex");
	      }

	      if (!zkClient.exists("/udms/dindex/work")) {
	         ZkUtil.createPath(zk, "/udms/dindex/work");
	      }

	      if (!zkClient.exists("/udms/dindex/master")) {
	         ZkUtil.createPath(zk, "/udms/dindex/nodes");
	      }

	      ZkUtil.createPath(zk, "/udms/dindex/search/node2shards");
	      ZkUtil.createPath(zk, "/udms/dindex/search/shard2nodes");
	      ZkUtil.createPath(zk, "/udms/dindex/nodes/live");
	      ZkUtil.createPath(zk, "/udms/dindex/subscription");
	      ZkUtil.createPath(zk, "/udms/dindex/plugins");
	      ZkUtil.createPath(zk, "/udms/dindex/definition");
	}

	@Test
	public void deleteDir(){
		String dir = "/Katta";
		ZkClient client = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);

		
		if(client.exists(dir)){
			client.deleteRecursive(dir);
			// A node still present after deleteRecursive yields a non-null child list, even an
			// empty one, and is reported as a failure; only a missing node counts as success.
			List<String> childs = client.exists(dir) ? client.getChildren(dir) : null;
			if(childs != null){
				System.out.println("Delete fail!!!");
			}else{
				System.out.println("Delete successfully!");
			}
		}else 
			System.out.println("The node is not exist");
		client.close();
		
		
	}
}
