/*
 * Hands out Receiver handlers, each tied to its own Netty server channel, bound on a port the OS
 * picks at the local host address. A stopped Receiver goes back into a reuse set with its channel
 * still bound, and getReceiver takes from that set before binding a new port. A Receiver casts
 * each decoded message to TaskMessage and passes it to the current MessageConsumer. It replies
 * with a FeedBackMsg and records each failure in the per-subscription Tracker from the
 * ErrorTracker, which is shared with the JobCounter. close shuts every channel this pool bound and
 * releases the bootstrap's thread pools.
 */
package udms.core.process.manager.impl;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;

import udms.core.process.manager.api.MessageConsumer;
import udms.core.process.monitor.JobCounter;
import udms.core.process.taskproducer.api.TaskHistory;
import udms.core.process.taskproducer.api.TaskMessage;

public class ReceiverPool {

	private String host;
	private ServerBootstrap bootstrap;
	/**
	 * Receivers whose channel is still bound but that serve no subscription; guarded by lock
	 * together with the reuse step in getReceiver and the add in Receiver.stop.
	 */
	private Set<Receiver> unusedReceiver = new HashSet<Receiver>();
	/**
	 * Holds every server channel bound by getReceiver, including those of receivers sitting in the
	 * reuse set, so close can shut them all at once.
	 */
	private ChannelGroup channelGroup = new DefaultChannelGroup();
	private Object lock = new Object();
	private ErrorTracker errorTracker;

	int maxReceiverNum = 0;
	private static Logger logger = Logger.getLogger("ReceiverPool");

	public ReceiverPool(JobCounter jobCounter) {
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			throw new RuntimeException("Failed to start ReceiverController", e);
		}
		host = inetAddress.getHostAddress();
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool()));
		errorTracker = new ErrorTracker();
		// The JobCounter gets the same ErrorTracker, so the failures receivers record can be
		// reached through it.
		jobCounter.setErrorTracker(errorTracker);
	}
	
	/**
	 * reuse an unused receiver or create a new one via netty.
	 * each receiver owns one netty server channel.
	 * 
	 * @return
	 * 		the receiver; its address is given by getAddress() as "serialNum:host:port"
	 */
	public Receiver getReceiver(String subscriptionId, int serialNum, MessageConsumer consumer,
			ReceiverContainer container) {
		Receiver receiver = null;
		synchronized(lock) {
			if (unusedReceiver.size() != 0) {
				Iterator<Receiver> iterator = unusedReceiver.iterator();
				receiver = iterator.next();
				// A reused receiver keeps its channel and port; only its serial number, consumer,
				// container and tracker are replaced. This happens under lock, before the receiver
				// leaves the set.
				receiver.setContent(serialNum, consumer, container, errorTracker.getTracker(subscriptionId));
				iterator.remove();
			} else {
				InetSocketAddress inetSocketAddress = new InetSocketAddress(host ,0);
				// A new port is bound only when no receiver is free; the channel joins
				// channelGroup so close covers it.
				Channel channel = bootstrap.bind(inetSocketAddress);
				channelGroup.add(channel);
				receiver = new Receiver(channel, serialNum, consumer, container, errorTracker.getTracker(subscriptionId));
				// The port is read back after binding because port 0 was requested; getAddress
				// uses it.
				receiver.setPort(((InetSocketAddress)channel.getLocalAddress()).getPort());
			}
		}
		return receiver;
	}
	
	public void close() {
		ChannelGroupFuture future =channelGroup.close(); 
		try {
			future.await();
		} catch (InterruptedException e) {
			logger.error("closing server pool interrupted!");
		}
		bootstrap.releaseExternalResources();
	}
	
	/**
	 * in this netty server, it declares by itself whether it has done
	 * the task.
	 */
	class Receiver extends SimpleChannelUpstreamHandler{
		private ReceiverContainer container;
		private MessageConsumer consumer;
		private int port;
		private Channel serverChannel;
		/**
		 * Connection channels that have sent at least one message; stop closes them while leaving
		 * the server channel bound.
		 */
		private ChannelGroup processChannels;
		private int serialNum;
		private Tracker tracker;
		
		private Receiver(Channel channel, int serialNum, MessageConsumer consumer, 
				ReceiverContainer container, Tracker tracker) {
			this.serverChannel = channel;
			this.consumer = consumer;
			this.serialNum = serialNum;
			this.container = container;
			this.tracker = tracker;
			serverChannel.getConfig().setPipelineFactory(new ChannelPipelineFactory() {
				@Override
				public ChannelPipeline getPipeline() throws Exception {
					ChannelPipeline pipeline = Channels.pipeline();
					pipeline.addLast("decode", new UDMSObjectDecoder());
					// The same Receiver instance is the handler in every pipeline, so its fields
					// are shared by all of its connections.
					pipeline.addLast("handler", Receiver.this);
					pipeline.addLast("encode", new ObjectEncoder());
					return pipeline;
				}
			});
			processChannels = new DefaultChannelGroup();
		}
		
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
				throws Exception {
			processMessage(e);
		}
		
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
				throws Exception {
			logger.error("Exception caught by netty!", e.getCause());
			// Only the connection that raised the exception is closed; the server channel and the
			// receiver stay in service.
			e.getChannel().close();
		}
		
		private void processMessage(MessageEvent e){
			Channel channel = e.getChannel();
			// The channel is recorded before anything else, so stop can close it even when this
			// message turns out to be the end marker.
			processChannels.add(channel);
			TaskMessage message = (TaskMessage) e.getMessage();
			// A message with a null CdsId acts as the end signal: the receiver stops and returns
			// to the pool without sending a reply.
			if (message.getCdsId() == null) {
				this.stop();
				return;
			}
			TaskHistory history = consumer.processMessage(message);
			FeedBackMsg result = null;
			if (history.isSuccessful()) {
				result = new FeedBackMsg(host, serialNum, null, true, null);
			} else {
				result = new FeedBackMsg(host, serialNum, null, false, history.getFailedDescription());
				// For timestamp 1000 the key is "9223372036854774807|" plus the CdsId and the
				// value is "1000|" plus the failure description. A later timestamp gives a smaller
				// key prefix.
				String ts1 = new StringBuilder().append((Long.MAX_VALUE - message.getTimestamp())).append("|").toString();
				String ts2 = new StringBuilder().append((message.getTimestamp())).append("|").toString();
				tracker.put(new StringBuilder(ts1).append(message.getCdsId()).toString(), 
						new StringBuilder(ts2).append(history.getFailedDescription()).toString());
				//the key starts with Long.MAX_VALUE - timestamp, the value with the timestamp
			}
			logger.debug(new StringBuilder("Message : ").append(message).append("\n")
					.append("process result : ").append(result).append("\n").toString());
			writeResult(channel, result);
		}
		
		private void writeResult(Channel channel, FeedBackMsg result) {
			// The connection may already have been closed by exceptionCaught or stop; writing is
			// skipped in that case.
			if (channel.isOpen()) {
				channel.write(result);
			}
		}
		
		private void setPort(int port) {
			this.port = port;
		}
		
		public String getAddress() {
			StringBuilder listener = new StringBuilder().append(serialNum)
				.append(':').append(host).append(':').append(port);
			return listener.toString();
		}
		
		private void setContent(int serialNum, MessageConsumer consumer,
				ReceiverContainer container, Tracker tracker) {
			this.serialNum = serialNum;
			this.consumer = consumer;
			this.container = container;
			this.tracker = tracker;
		}
		
		/**
		 * The consumer is cleared and the connections are closed, but the server channel stays
		 * bound so getReceiver can reuse it. The receiver is added to the pool before the
		 * container is told to drop this serial number.
		 */
		public void stop() {
			this.consumer = null;
			this.processChannels.close();
			synchronized(lock){
				unusedReceiver.add(this);
			}
			this.container.removeReceiver(serialNum);
		}
	}
	
	/**
	 * use to track the failedTasks during a complete task life cycle
	 */
	public static class ErrorTracker implements Iterable<Tracker>{
		private Map<String, Tracker> errorMap = new ConcurrentHashMap<String, Tracker>();
		
		/**
		 * Lock-free lookup first. On a miss, a second check under the map's monitor makes
		 * concurrent callers for the same id share one Tracker.
		 */
		public Tracker getTracker(String subscriptionId) {
			Tracker tracker = errorMap.get(subscriptionId);
			if (tracker != null) {
				return tracker;
			}
			synchronized(errorMap) {
				Tracker t = errorMap.get(subscriptionId);
				if (t != null) {
					return t;
				}
				tracker = new Tracker(subscriptionId);
				errorMap.put(subscriptionId, tracker);
				return tracker;
			}
		}

		@Override
		public Iterator<Tracker> iterator() {
			// Iterates a live view of the ConcurrentHashMap's values; trackers added during
			// iteration may or may not appear.
			return errorMap.values().iterator();
		}
	}
	
	public static class Tracker {
		private Map<String, String> map = new HashMap<String, String>();
		private String subscriptionId;
		private Object lock = new Object();

		public Tracker(String subscriptionId) {
			this.subscriptionId = subscriptionId;
		}

		public String getSubscriptionId() {
			return subscriptionId;
		}
		
		/**
		 * Returns the previous value; a failure with the same timestamp and CdsId overwrites the
		 * earlier entry.
		 */
		public String put(String key, String value) {
			synchronized(lock) {
				return map.put(key, value);
			}
		}	
		
		public void append(Map<String, String> value) {
			synchronized(lock) {
				map.putAll(value);
			}
		}
		
		/**
		 * Returns null when there is nothing recorded. Otherwise it swaps in a fresh map and
		 * returns the old one, so the caller gets all entries gathered so far.
		 */
		public Map<String, String> clear() {
			if (map.isEmpty()) {
				return null;
			}
			Map<String, String> oldValue = map;
			synchronized(lock) {
				map = new HashMap<String, String>();
			}
			
			return oldValue;
		}
	}

	public static void main(String[] args) {
	}
}
