/*
 * Runs a DIndexMaster behind a thread handle. The thread does no work of its own: showStructure,
 * showShardStructure and getShard call the master directly on the caller's thread. Call start()
 * once to launch the thread, and call stop() to shut down the master and then end and join the
 * thread.
 */
package udms.core.DIndex;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.KeeperException;

import udms.core.DIndex.master.DIndexMaster;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.process.model.api.TaskModel;
import udms.core.utils.zookeeper.ZooKeeperItf;

/**
 * Master Thread
 * Wraps a DIndexMaster and runs until stopped.
 */
public class DIndexMasterThread implements Runnable{

	private DIndexMaster tcounter;
	private Thread thread;
	
	/**
	 * Volatile so that the loop in run, on the worker thread, sees the true written by stop() from
	 * another thread.
	 */
	private volatile boolean stop;

	public DIndexMasterThread(ZooKeeperItf zk, InteractionProtocol protocol,ZkClient client, TaskModel tmodel) 
			throws KeeperException, InterruptedException {
		this.tcounter=new DIndexMaster(zk,protocol, client, tmodel);
		this.thread=new Thread(this);
		stop=false;
	}
	
	/**
	 * Stops the master first. A KeeperException from the master is printed and shutdown goes on.
	 * Then it sets the flag, interrupts, and blocks in join until run returns. If start() was
	 * never called, join returns at once because the thread is not alive.
	 */
	public void stop() throws InterruptedException {
		try {
			this.tcounter.stop();
		} catch (KeeperException e) {
			e.printStackTrace();
		}
		this.stop = true;
		this.thread.interrupt();
		this.thread.join();
		System.out.println("stop the counterThread.");
	}
	
	

	public void start() {
		this.thread.start();
	}
	
	public void showStructure(){
		this.tcounter.showStructure();
	}
	
	public void showShardStructure(String indexName){
		this.tcounter.showShardStructure(indexName);
	}
	
	/**
	 * The shard name comes from the master's getShardName for this index and raw id bytes; nothing
	 * is cached here.
	 */
	public String getShard(String indexName,byte[] id) {
		return this.tcounter.getShardName(indexName, id);
	}

	@Override
	public void run() {
		// spin until stop() is called
		while(!stop);
	}

	

}
