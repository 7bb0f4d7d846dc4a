/*
 * Runs a DSearchNode alongside a worker thread that spins until stopped. start starts the node and
 * then the thread; stop shuts the node down, sets the flag and joins the thread.
 */
package udms.core.DIndex;

import org.apache.zookeeper.KeeperException;

import udms.core.DIndex.node.DSearchNode;

// 负责管理和监视node 的线程
public class NodeThread implements Runnable {
	private Thread thread = null;
	private DSearchNode node;
	private volatile boolean stop = false;
	
	public NodeThread() throws KeeperException, InterruptedException{
		this.init();
	}
	
	public NodeThread(DSearchNode n) throws KeeperException, InterruptedException{
		this.node = n;
		this.init();
	}
	
	public void init(){
		// Creates a new, unstarted Thread. Calling init again is what allows start after a stop,
		// since a Thread cannot be started twice.
		thread = new Thread(this);
		stop = false;
	}
	
	public void setNode(DSearchNode n){
		node = n;
	}
	
	// 工作线程在终止的时候自动检测 stop 变量退出
	public void stop() throws InterruptedException{
		if(node != null)
			node.shutdown();
		stop = true;
		thread.interrupt();
		thread.join();
	}
	
	public void start(){
		if(node != null)
			node.start();
		thread.start();
	}
	
	public void run(){
		while(!stop){
			
		}
	}

	
}
