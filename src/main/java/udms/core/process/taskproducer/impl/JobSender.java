/*
 * Keeps a map from CTS id to dispatcher host and port, filled from the listener ids the task pool
 * reports under "_DISPATCHER". Each job is sent over a new Netty client connection to the
 * dispatcher for its CTS. The pipeline only encodes outgoing objects, and each channel closes once
 * its single write completes. Channels stay in channelGroup until they close, and close() polls
 * that group before releasing the Netty resources.
 */
package udms.core.process.taskproducer.impl;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;

import udms.core.process.taskpool.api.ListenerObserver;
import udms.core.process.taskpool.api.TaskPool;
import udms.core.process.taskproducer.api.JobMessage;
import udms.core.repository.api.QName;

/**
 * JobSender sends job messages to the dispatcher registered for the job's CTS.
 */

public class JobSender implements ListenerObserver{
	
	private ClientBootstrap bootstrap;
	private NioClientSocketChannelFactory channelFactory;
	private ChannelGroup channelGroup;
	/**
	 * Keyed by the first field of each listener id, while sendJob looks up QName.getCTSId of the
	 * job's CTS name, so both must use the same form; all access holds the JobSender monitor.
	 */
	private Map<String, Dispatcher> dispatcherMap = new HashMap<String, Dispatcher>();
	
	Set<String> ctsNames = new HashSet<String>();
	
	private Logger logger = Logger.getLogger("JobSender");
	
	public JobSender(TaskPool taskPool) {
		initBootstrap();
		channelGroup = new DefaultChannelGroup();
		// Registered last, after bootstrap and channelGroup exist, so callbacks arrive at a sender
		// whose fields are set.
		taskPool.addListenerObserver("_DISPATCHER", this);
	}

	/**
	 * Waits in one-second steps while channels remain, at most nine times because ++count < 10
	 * fails when count reaches 10. It then releases the Netty thread pools even if channels are
	 * still open.
	 */
	public void close() throws InterruptedException {
		int count = 0;
		synchronized(channelGroup) {
			while(!channelGroup.isEmpty() && ++count < 10) {
				channelGroup.wait(1000);
				logger.info("waiting for job message transporting!");
			}
		}
		bootstrap.releaseExternalResources();
		channelFactory.releaseExternalResources();
	}
	
	/**
	 * Only ObjectEncoder is installed, so channels serialize what they write and never decode
	 * replies.
	 */
	private void initBootstrap() {
		if(bootstrap == null){
			if(channelFactory == null){
				channelFactory = new NioClientSocketChannelFactory(
						Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
			}
			bootstrap = new ClientBootstrap(channelFactory);
			bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
				public ChannelPipeline getPipeline() {
					ChannelPipeline pipeline = Channels.pipeline();
					pipeline.addLast("messageEncoder", new ObjectEncoder());
					return pipeline;
				}
			});
			bootstrap.setOption("tcpNoDelay", true);
			bootstrap.setOption("keepAlive", true);
		}
	}


	/**
	 * Returns false only when no dispatcher is registered for the job's CTS. True means a connect
	 * was started, not that the job arrived, and a failed connect writes nothing and is not
	 * reported back.
	 */
	public boolean sendJob(final JobMessage job) throws InterruptedException {
		
		Dispatcher dispatcher;
		synchronized(this) {
			dispatcher = dispatcherMap.get(QName.getCTSId(job.getCtsName()));
		}
		if(dispatcher == null) return false;
		
		ChannelFuture connectFuture = bootstrap.connect(
				new InetSocketAddress(dispatcher.host, dispatcher.port));
		// Added before the connect completes, so close() counts this channel from the start.
		channelGroup.add(connectFuture.getChannel());
		connectFuture.addListener(new ChannelFutureListener() {

			public void operationComplete(ChannelFuture future)
					throws Exception {
				Channel channel = future.getChannel();
				if(channel != null && channel.isConnected()){
					channel.write(job).addListener(ChannelFutureListener.CLOSE);
				}
			}
		});
		return true;
	}

	/**
	 * Treats the list as the full current set. Each id is split as ctsName:host:port (for example
	 * "film:hostA:9000") and overwrites its entry, then entries whose CTS name is absent are
	 * removed. With duplicate CTS names the later id wins, and an id with fewer than three fields
	 * or a non-numeric port throws.
	 */
	@Override
	public synchronized void listeneridsChanged(List<String> listenerids) {
		ctsNames.clear();
		for(String dispatcherId : listenerids) {
			String[] elements = dispatcherId.split(":");
			String ctsName = elements[0];		
			
			ctsNames.add(ctsName);
			dispatcherMap.put(ctsName, new Dispatcher(Integer.parseInt(elements[2]), elements[1]));
		}
		Iterator<String> iterator = dispatcherMap.keySet().iterator();
		while (iterator.hasNext()) {
			if (!ctsNames.contains(iterator.next())) {
				iterator.remove();
			}
		}
	}

	/**
	 * Adds or overwrites entries without removing any, unlike listeneridsChanged.
	 */
	@Override
	public synchronized void listeneridsLoaded(List<String> listenerids) {
		for(String dispatcherId : listenerids) {
			String[] elements = dispatcherId.split(":");
			dispatcherMap.put(elements[0], new Dispatcher(Integer.parseInt(elements[2]), elements[1]));
		}
	}
	
	private class Dispatcher {
		final int port;
		final String host;
		
		/**
		 * Takes port before host, the reverse of their order in the listener id.
		 */
		public Dispatcher(int port, String host) {
			this.port = port;
			this.host = host;
		}
	}
}
