/*
 * Publishes node roles and master information into ZooKeeper, and lets observers follow the node
 * list through a task pool. Construction registers the "NodeList" subscription id with the task
 * pool. When no pool is passed in, the pool comes from the server bean container. Observers added
 * later attach to that same id. setRole writes a node's roles into a child node's data, and
 * setMasterInfo writes a string into a fixed role node. Both go through the ZooKeeper retry
 * wrapper and turn failures into IllegalStateException.
 */
package udms.core.process.master.impl;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;

import udms.core.process.master.api.NodeRolePool;
import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.process.taskpool.api.ListenerObserver;
import udms.core.process.taskpool.api.TaskPool;
import udms.core.process.taskpool.exception.TaskPoolException;
import udms.core.server.ServerBeansContainer;
import udms.core.utils.zookeeper.ZooKeeperItf;
import udms.core.utils.zookeeper.ZooKeeperOperation;

public class BaseNodeRolePool implements NodeRolePool 
{
	private ZooKeeperItf zk;
	
	private TaskPool taskPool;
	
	/**
	 * Subscription id shared by init, the two observer methods and the child path built in
	 * setRole.
	 */
	private String roleSub = "NodeList";
	
	private String nodepath = "/udms/subscription";
	
	private String masterinfo = "/udms/role/Master";
	
	private final static Logger logger = Logger.getLogger(BaseNodeRolePool.class);
	
	 public BaseNodeRolePool(ZooKeeperItf zk)
	 {
		 this.zk = zk;
		 init();
	 }
	
	 public BaseNodeRolePool(ZooKeeperItf zk, TaskPool tp)
	 {
		 this.zk = zk;
		 
		 taskPool = tp;
		 
		 init();
	 }
	 
	 /**
	  * Must run after taskPool is assigned, which is why the two-argument constructor sets the
	  * field before calling it. A failed registration is only logged, so the object is still
	  * built.
	  */
	 private void init()
	 {		
		 if(taskPool == null)
		 {

			 taskPool = ServerBeansContainer.getTaskPool();
		 }
		 
		 try 
		 {
			taskPool.addSubscriptionID(roleSub);
		 } 
		 catch (TaskPoolException e) 
		 {
			logger.error(e.getMessage());
		 }
	 }
	 
	 @Override
	 public void addNodeObserver(ListenerObserver lob) 
	 {
		taskPool.addListenerObserver(roleSub, lob);
	 }

	 @Override
	 public void deleteNodeObserver(ListenerObserver lob) 
	 {
		 taskPool.deleteListenerObserver(roleSub, lob);
	 }

	 @Override
	 public void setRole(String ip, Collection<NodeRoleCgy> nrc) 
	 {
		 // For example, an ip of "n1" gives "/udms/subscription/NodeList/n1". setData does not
		 // create nodes, so this node must already exist.
		 final String path = nodepath+"/"+roleSub+"/"+ip;
			
		 // role names joined with ';' are stored as the node's data
		 String data = "";
		
		 
		 for(NodeRoleCgy nc:nrc)
		 {
			 // Null entries are skipped rather than written as a name.
			 if(nc == null) continue;
			 
			 data += nc.name()+";";
		 }
		
		 // Drops the trailing separator: INDEXER then ANALYZER builds "INDEXER;ANALYZER;" and
		 // becomes "INDEXER;ANALYZER". An empty collection leaves "" and writes empty data.
		 if(data.contains(";")) data = data.substring(0, data.length()-1);
		 
		 logger.info("Set role for: "+ip+"--" + data);
		 
		 // data is reassigned above, so a final copy is needed for the anonymous operation to
		 // capture it.
		 final String node_data = data;
		
		 try
		 {
			 zk.retryOperation(new ZooKeeperOperation<Object>()
			 {
				 @Override
				 public Object execute() throws KeeperException, InterruptedException
				 {
					 // Version -1 matches any version, so this overwrites whatever the node holds
					 // without a version check.
					 zk.setData(path, node_data.getBytes(), -1);
					
					 return null;
				 }
			 });		 
		 }
		 catch(InterruptedException e)
		 {
			 logger.error("Set role of node "+ip+" failed");
			 // Restores the interrupt flag so callers further up can still see the interruption.
			 Thread.currentThread().interrupt();
			 throw new IllegalStateException("Set role of node "+ip+" failed", e);
		 }
		 catch(KeeperException e)
		 {
			 logger.error("error in set the role for node "+ip);
			 throw new IllegalStateException("error in set the role for node "+ip, e);
		 }
		
	 }
	 
	 @Override
	 public void setMasterInfo(String info)
	 {
		 final String path = masterinfo;
		 
		 try
		 {
			 zk.retryOperation(new ZooKeeperOperation<Object>() {

			 @Override
			 	public Object execute() throws KeeperException, InterruptedException 
			 	{
			 		zk.setData(path, info.getBytes(), -1);
				
			 		return null;
			 	}
			 });
		 }
		 catch(InterruptedException e)
		 {
			 logger.error("Set Master Info "+info+" failed");
			 Thread.currentThread().interrupt();
			 throw new IllegalStateException("Set Master Info "+info+" failed", e);
		 }
		 catch(KeeperException e)
		 {
			 logger.error("error setting Master info "+info);
			 throw new IllegalStateException("error setting Master info "+info, e);
		 }
	 }
}
