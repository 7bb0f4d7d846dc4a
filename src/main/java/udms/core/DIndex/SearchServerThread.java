/*
 * Runs a DSearchServer alongside a worker thread that spins until stopped. start starts the server
 * and then the thread; stop stops the server, sets the flag and joins the thread.
 */
package udms.core.DIndex;

import org.apache.zookeeper.KeeperException;

import udms.core.DIndex.server.DSearchServer;

// 负责管理和监视server 的线程
public class SearchServerThread implements Runnable {
	private Thread thread = null;
	private DSearchServer server;
	private volatile boolean stop = false;
	
	public SearchServerThread() throws KeeperException, InterruptedException{
		this.init();
	}
	
	public SearchServerThread(DSearchServer s) throws KeeperException, InterruptedException{
		this.server = s;
		this.init();
	}
	
	public void init(){
		thread = new Thread(this);
		stop = false;
	}
	
	public void setSearchServer(DSearchServer s){
		server = s;
	}
	
	// 工作线程在终止的时候自动检测 stop 变量退出
	public void stop() throws InterruptedException{
		if(server != null)
			server.stop();
		// The flag is set only after server.stop() returns, and join blocks until run sees the
		// flag, so stop returns only after the worker loop has exited.
		stop = true;
		thread.interrupt();
		thread.join();
	}
	
	public void start(){
		if(server != null)
			server.start();
		thread.start();
	}
	
	public void run(){
		while(!stop){
			
		}
	}

	
}
