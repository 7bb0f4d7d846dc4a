/*
 * Runs against a live ZooKeeper at a fixed connect string. It builds one BaseTaskPool rooted at
 * the subscription path and one BaseNodeRolePool on top of it for the whole class. One test
 * registers an observer, creates an ephemeral node for the test address with a data watch on it,
 * then removes the observer. The other writes the INDEXER role to that node and sleeps so the
 * watch can fire. The only assertion sits in the observer callback. The role write needs the node
 * made by createnode.
 */
package udms.core.process.master.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.process.master.api.NodeRolePool;
import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.process.taskpool.api.ListenerObserver;
import udms.core.process.taskpool.impl.BaseTaskPool;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class BaseNodeRolePoolTest 
{
	private static NodeRolePool nrp;
	
	private static BaseTaskPool tp;
	
	private static ZooKeeperItf zk;
	
	private static NodeObserver ob=new NodeObserver();
	
	private static RoleWatcher rw=new RoleWatcher();
	
	private static String ip = "172.20.1.1";
	
	private static String nodepath = "/udms/subscription/NodeList";
	
	private static String zk_info = "172.20.1.1:2181";
	
	private static String role_1 = "Analyzer,Indexer,SearcherMaster";
	
	private static String role_2 = "CRUD,Analyzer";
	
	private static String role_3 = "Indexer";
	
	private static List<NodeRoleCgy> nrc = new ArrayList<NodeRoleCgy>();
	
	private static class NodeObserver implements ListenerObserver
	{
		@Override
		public void listeneridsLoaded(List<String> listenerids) 
		{
		}

		@Override
		public void listeneridsChanged(List<String> listenerids) 
		{
			// The first changed id must be the test address.
			Assert.assertEquals(ip, listenerids.get(0));
		}
	}
	
	private static class RoleWatcher implements Watcher
	{
		@Override
		public void process(WatchedEvent event) 
		{
			// Deletions are ignored; only a data change makes the watcher re-read the node.
			if(event.getType() != Event.EventType.NodeDeleted)
			{
				if(event.getType() == Event.EventType.NodeDataChanged)
				{
					try 
					{
						refreshRole();
					} 
					catch (KeeperException e) 
					{
						
						e.printStackTrace();
					} 
					catch (InterruptedException e) 
					{
						
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@BeforeClass
	public static void init() throws IOException, InterruptedException, KeeperException
	{
		zk = new ZooKeeperImpl(zk_info,2000);
		
		tp = new BaseTaskPool(zk, "/udms/subscription");
		
		tp.start();
		
		nrp = new BaseNodeRolePool(zk, tp);
		
		nrc.add(NodeRoleCgy.INDEXER);
	}
	
	 private void createnode() throws KeeperException, InterruptedException
	 {
		 // Ephemeral, so the node disappears when this client's session closes; it starts with no
		 // data.
		 zk.create(nodepath+"/"+ip, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
		
		 // Passing rw sets a one-shot data watch, and refreshRole reads with a null watcher, so no
		 // new watch is set after it fires.
		 zk.getData(nodepath+"/"+ip, rw, new Stat());
	 }
	 
	 private static void refreshRole() throws KeeperException, InterruptedException
	 {
		 String role = new String(zk.getData(nodepath+"/"+ip, null, new Stat()));
		 
		 // Splitting on ',' or ';' accepts both the comma form of the role strings here and
		 // setRole's ';' form. Blank pieces are skipped. valueOf throws IllegalArgumentException
		 // for any piece that is not an exact constant name.
		 String[] rb = role.split("[,;]");
		 
		 List<NodeRoleCgy> nrrc = new ArrayList<NodeRoleCgy>();
		 
		 for(int i=0;i<rb.length;i++)
		 {
			 if(rb[i].trim().length() > 0)
			 {
				 nrrc.add(NodeRoleCgy.valueOf(rb[i].trim()));
			 }
		 }
	 }
	 
	@Test
	public void test_AddandDeleteNodeObserver() throws KeeperException, InterruptedException
	{
		nrp.addNodeObserver(ob);
		
		createnode();
		
		nrp.deleteNodeObserver(ob);
	}
	
	@Test
	public void test_SetRole() throws InterruptedException
	{
		nrp.setRole(ip, nrc);
		
		// Gives the watch time to fire and refreshRole to run before the test ends.
		Thread.sleep(2000);
	}

}
