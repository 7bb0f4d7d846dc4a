/*
 * Keeps a pool of UDMSClient connections, all built from one user, password and config, split
 * between a free list and a busy list. Builder collects the settings, and the constructor fills
 * the free list with init_connection clients. getClient moves a free client to the busy list,
 * grows the pool when none is free, and polls until one appears once the pool is full.
 * releaseClient moves a client back and may close half the free clients. reconnect replaces a busy
 * client, and close shuts every client down. All list and count changes after construction happen
 * while holding the SYN1 lock.
 */
package udms.core.udbc.client.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 管理client的内存对象的创建、回收，生成客户端连接池
 * 
 */
public class UDMSClientManager {
	
	private static Logger logger=Logger.getLogger(UDMSClientManager.class);
	/**
	 * Number of clients created and not yet deleted, free and busy together; incrementNum and
	 * decrementNum size growth and shrinking against it.
	 */
	private int currentConnectNum=0;
	private List<UDMSClient> freeClient=new ArrayList<UDMSClient>();
	private List<UDMSClient> busyClient=new ArrayList<UDMSClient>();
	private final String user;
	private final String password;
	private final int init_connection;
	private final int max_connection;
	private final String config;
	/**
	 * new String makes a lock object that belongs to this instance alone, separate from the
	 * interned "SYN1" literal.
	 */
	private final String SYN1=new String("SYN1");
	private UDMSClientManager(Builder builder){
		this.user=builder.user;
		this.password=builder.password;
		this.config=builder.config;
		this.init_connection=builder.init_connection;
		this.max_connection=builder.max_connection;
		// Runs in the constructor without taking SYN1; a failure here leaves fewer than
		// init_connection clients, and the error is only logged.
		addClientToFreeList(init_connection);		
	}
	
	public static class Builder{
		private final String user;
		private final String password;
		private final String config;
		/**
		 * Defaults used when the setters are not called; the setters do no range checks.
		 */
		private int init_connection=1;
		private int max_connection=100;
		public Builder(String user,String password,String config){
			this.user=user;
			this.password=password;
			this.config=config;
		}
		public Builder setInitConnection(int init_connection){
			this.init_connection=init_connection;
			return this;
		}
		public Builder setMaxConnection(int max_connection){
			this.max_connection=max_connection;
			return this;
		}
		public UDMSClientManager build(){
			return new UDMSClientManager(this);
		}
	}
	
	/**
	 * 根据当前连接池的情况返回一个client
	 */
	public UDMSClient getClient(){
		// Loops until a client is returned or the thread is interrupted.
		while(true){
			synchronized(SYN1){
				if(!freeClient.isEmpty()){					
					return getClientFromFreeList();
				}
				//在空闲列表中无对象时，先增再取
				int increNum=incrementNum();				
				// incrementNum returns 0 once the pool holds max_connection clients. The caller
				// then waits and retries instead of going over the limit. If no client could be
				// built (no server, wrong password), null is returned as by reconnect.
				if(increNum>0){
					addClientToFreeList(increNum);
					return freeClient.isEmpty() ? null : getClientFromFreeList();
				}
			}
			// The sleep is outside the synchronized block, so releaseClient and other callers can
			// take the lock while this thread waits.
			try {
				//当前连接池无空闲对象，等待对象放入或申请对象
				Thread.sleep(100);
				
			} catch (InterruptedException e) {
				// An interrupt is logged, the flag is restored and null is returned.
				logger.info(e.getMessage());
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}
	
	/**
	 * 将client放入空闲列表
	 * @param client
	 */
	public void releaseClient(UDMSClient client){
		synchronized(SYN1){
			logger.debug("freeClient size = "+freeClient.size());
			logger.debug("busyClient size = "+busyClient.size());
			logger.debug("release client!");
			// Only a client found in the busy list goes back to the free list; an unknown or
			// repeated release moves nothing but still runs the shrink check below.
			if(busyClient.remove(client)){
				freeClient.add(client);
			}
			// Shrinking happens only on release, and only when decrementNum allows it.
			deleteClientFromFreeList(decrementNum());
			logger.debug("freeClient size = "+freeClient.size());
			logger.debug("busyClient size = "+busyClient.size());
		}	
	}
	
	public UDMSClient reconnect(UDMSClient client){
		synchronized(SYN1){
			// On success the new client goes straight into the busy list, so currentConnectNum
			// stays the same; on failure the count drops by one for the closed client, and null is
			// returned.
			client.close();
			busyClient.remove(client);
			UDMSClient udmsClient=null;
			try {
				udmsClient=new UDMSClient(user, password, config);
				busyClient.add(udmsClient);
			} catch (Throwable t) {
				currentConnectNum--;
				t.printStackTrace();
				logger.error(t.getMessage());
			} 
			return udmsClient;
		}
	}
	
	public void close(){
		synchronized(SYN1){
			for(UDMSClient udmsclient:freeClient){
				udmsclient.close();
			}
			for(UDMSClient udmsClient:busyClient){
				udmsClient.close();
			}
			freeClient.clear();
			busyClient.clear();
			currentConnectNum=0;
		}
	}
	
	/**
	 * 根据连接池当前单位连接数决定增加连接数量
	 */
	private int incrementNum(){
		// Grows by 20% of the pool plus two, capped at the room left: with 10 clients and max 100
		// this is min(2+2, 90) = 4; with 99 clients it is min(19+2, 1) = 1; with 100 clients it is
		// 0.
		return Math.min((int)(currentConnectNum*0.2)+2, max_connection-currentConnectNum);
	}
	
	/**
	 * 根据连接池当前空闲连接数量决定是否销毁连接
	 */
	private int decrementNum(){
		// Returns half the free clients when at least half the pool is free and the pool stays
		// above init_connection: with 10 clients, 6 free and init 1, 6 >= 5 and 10-3 = 7 > 1, so 3
		// are closed; with 4 free, 4 < 5 gives 0.
		if(freeClient.size()>=currentConnectNum/2
				&&currentConnectNum-freeClient.size()/2>init_connection){
			return freeClient.size()/2;
		}
		return 0;
	}
	
	private UDMSClient getClientFromFreeList(){
		// Takes the oldest free client; the caller must hold SYN1 and have checked that the free
		// list is not empty.
		UDMSClient udmsClient=freeClient.get(0);
		freeClient.remove(udmsClient);
		busyClient.add(udmsClient);
		logger.debug("getClient");
		logger.info("freeClient size = "+freeClient.size());
		logger.info("busyClient size = "+busyClient.size());
		logger.debug("currentConnectNum = "+currentConnectNum);	
		return udmsClient;
	}
	
	private void addClientToFreeList(int num){
		try{
			// currentConnectNum counts each client as it is built, so a failure part way keeps
			// the count equal to the clients held.
			for(int i=0;i!=num;i++){
				freeClient.add(new UDMSClient(user, password, config));
				currentConnectNum++;
			}
			logger.info("add "+num+" udmsclient to freeClient");
		}
		catch(Exception e){
			logger.error(e.getMessage());
			e.printStackTrace();			
		}
	
	
	}
	
	private void deleteClientFromFreeList(int num){
		if(num>0){
			logger.info("delete "+num+" udmsclient");
		}
		try{
			for(int i=0;i!=num;i++){
				UDMSClient client=freeClient.get(i);
				freeClient.remove(client);
				client.close();
			}
			currentConnectNum-=num;
		}			
		
	
		catch(Exception e){
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	
	
}
