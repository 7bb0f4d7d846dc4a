/*
 * Holds the task receivers of one subscription, keyed by serial number; each TaskReceiver is a
 * Netty server bound to a free port on the local host address. start binds the socket and
 * registers a "serialNum:host:port" listener id with the task pool. Each connection's messages are
 * decoded into TaskMessage objects, passed to the MessageConsumer, and answered with a FeedBackMsg
 * written through ObjectEncoder. stop sets stopRequest, closes the channel of the task in progress
 * and waits on isProcessing until the handler finishes, then closes the child and server channels.
 * The containsNum and addReceiver pair, with addingNum, keeps isEmpty false while an add is under
 * way.
 */
package udms.core.process.manager.impl;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;
import org.jboss.netty.util.internal.ConcurrentHashMap;

import udms.core.process.manager.api.MessageConsumer;
import udms.core.process.taskpool.api.TaskPool;
import udms.core.process.taskpool.exception.TaskPoolException;
import udms.core.process.taskproducer.api.TaskHistory;
import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.utils.ObjectUtils;

/**
 * UDMS中对应每一个TaskConsumer的接收器容器
 * 一个TaskConsumer可包含多个并发的TaskReceiver
 * 
 */
public class ReceiverContainer0 {

	/**
	 * Read by the inner receivers when they register their listener id with the task pool.
	 */
	private String subscriptionId;

	/**
	 * 任务接收器对象
	 */
	public class TaskReceiver {

		private MessageConsumer consumer;
		private ServerBootstrap bootstrap;
		private Channel channel;
		private Channel processChannel;
		private String hostName;
		private String listenerId;
		private int serialNum;
		private TaskPool taskpool;
		/**
		 * Filled by channelOpen with every accepted connection, so stop can close them all in one
		 * call.
		 */
		private final ChannelGroup childChannels = new DefaultChannelGroup();
		
		/**
		 * 任务消息解码器
		 *
		 */
		private class MessageDecoder extends OneToOneDecoder {
			@Override
			protected TaskMessage decode(ChannelHandlerContext ctx,
					Channel channel, Object msg) throws Exception {
				ChannelBuffer buffer = (ChannelBuffer) msg;
				System.out.println("buffer capacity: " + buffer.capacity());
				ChannelBufferInputStream inputStream = new ChannelBufferInputStream(
						buffer, buffer.capacity());
				try {
					int len = inputStream.readInt();
					byte[] b = new byte[len];
					logger.debug(inputStream.available());
					int rlen;
					int count = 0;
					int off = 0;
					while ((rlen = inputStream.read(b)) != -1) {
						System.out.println("rlen :  " + rlen);
						System.out.println(inputStream.available());
						count++;
					}
					TaskMessage message = (TaskMessage) ObjectUtils
							.byteToObject(b);
					return message;
				} catch (Exception t) {
					logger.debug(t);
					throw (t);
				} finally {
					inputStream.close();
				}
			}
		}

		/**
		 * Runs on the Netty worker thread of a connection and coordinates with stop through
		 * stopRequest, isProcessing and processChannel.
		 */
		private class MessageHandler extends SimpleChannelUpstreamHandler {

			@Override
			public void channelOpen(ChannelHandlerContext ctx,
					ChannelStateEvent e) throws Exception {
				childChannels.add(e.getChannel());
				super.channelOpen(ctx, e);
			}

			public void messageReceived(ChannelHandlerContext ctx,
					MessageEvent e) throws Exception {
				// After stop has been requested, a new message is refused by closing its
				// connection, so no task starts while stop is waiting.
				if (stopRequest) {
					e.getChannel().close();
					return;
				}
				
				// Set before the task runs so stop waits for it; processChannel is kept so stop
				// can close the connection of the task in progress.
				isProcessing.set(true);
				processChannel = e.getChannel();
				TaskMessage message = (TaskMessage) e.getMessage();
				
				// Processing is synchronous, so the worker thread of this connection is busy until
				// the consumer returns.
				TaskHistory history = consumer.processMessage(message);
				
				FeedBackMsg result = null;
				// Success sends true with no description; failure sends false with the history's
				// failure description.
				if (history.isSuccessful()) {
					result = new FeedBackMsg(hostName, serialNum,
							null, true, null);
				} else {
					result = new FeedBackMsg(hostName, serialNum,
							null, false, history.getFailedDescription());
				}
				
				logger.debug("Message : " + message + "\n"
						+ "process result : " + result + "\n");
				writeResult(processChannel, result);
				isProcessing.set(false);
				
				// Wakes a stop that is blocked in its wait loop now that isProcessing is false.
				if(stopRequest){	//随时唤醒停止的处理过程
					synchronized(isProcessing){
						isProcessing.notifyAll();
					}
				}
			}
			
			private void writeResult(Channel channel,FeedBackMsg result){
				// If stop already closed the connection, the result is not written and
				// processChannel stays set.
				if(channel.isOpen()){
					ChannelFuture future = channel.write(result);
					future.addListener(new ChannelFutureListener(){
						@Override
						public void operationComplete(ChannelFuture future)
								throws Exception {
							// Runs when the write completes, whether it succeeded or failed.
							processChannel = null;							
						}
					});
				}
			}

			public void exceptionCaught(ChannelHandlerContext ctx,
					ExceptionEvent e) throws Exception {
				e.getChannel().close();
				// Clearing the flag on any pipeline exception keeps stop from waiting forever on a
				// task that will never finish.
				if(isProcessing.get()){
					isProcessing.set(false);
				}
				if(stopRequest){ //随时唤醒停止的处理过程
					synchronized(isProcessing){
						isProcessing.notifyAll();
					}
				}
			}
		}

		private class ResultEncoder extends OneToOneEncoder {
			@Override
			protected Object encode(ChannelHandlerContext ctx, Channel channel,
					Object msg) throws Exception {
				ChannelBuffer channelBuffer = ChannelBuffers.buffer(1);
				ChannelBufferOutputStream outputStream = new ChannelBufferOutputStream(
						channelBuffer);
				try {
					outputStream.writeBoolean((Boolean) msg);
					return channelBuffer;
				} finally {
					outputStream.flush();
					outputStream.close();
				}
			}
		}

		/**
		 * Volatile so the worker thread sees stop's write without taking a lock.
		 */
		private volatile boolean stopRequest = false;
		/**
		 * Also the monitor for the wait/notifyAll handshake between stop and the handler.
		 */
		private AtomicBoolean isProcessing = new AtomicBoolean(false);

		/**
		 * 构造函数
		 * @param serialNum, 在该Container中的唯一编号
		 * @param consumer, 关联的消息消费者对象实例
		 * @param tpool, 任务池
		 */
		public TaskReceiver(int serialNum, MessageConsumer consumer,
				TaskPool tpool) {
			this.taskpool = tpool;
			this.serialNum = serialNum;
			this.consumer = consumer;
			
			// Boss and worker threads come from two cached pools, which releaseExternalResources
			// frees in stop.
			this.bootstrap = new ServerBootstrap(
					new NioServerSocketChannelFactory(Executors
							.newCachedThreadPool(), Executors
							.newCachedThreadPool()));

			// Each accepted connection gets fresh decoder, handler and encoder instances.
			this.bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
				@Override
				public ChannelPipeline getPipeline() throws Exception {
					ChannelPipeline pipeline = Channels.pipeline();
					pipeline.addLast("decode", new UDMSObjectDecoder());
					pipeline.addLast("handler", new MessageHandler());
					pipeline.addLast("encode", new ObjectEncoder());

					return pipeline;
				}
			});

			InetAddress inetAddress = null;
			try {
				// The host address is used both for binding and in the listener id; a failed
				// lookup makes the constructor throw a RuntimeException.
				inetAddress = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				throw (new RuntimeException("Failed to start remote listener",
						e));
			}

			this.hostName = inetAddress.getHostAddress();
		}

		/**
		 * 启动TaskReceiver,监听socket端口
		 * 
		 * @throws InterruptedException
		 * @throws TaskPoolException
		 * @throws KeeperException
		 */
		public void start() throws InterruptedException, TaskPoolException,
				KeeperException {
			InetSocketAddress inetSocketAddress = new InetSocketAddress(
					this.hostName, 0);
			// Each accepted connection reads with a fixed 8192-byte receive buffer.
			this.bootstrap.setOption(
					"child.receiveBufferSizePredictorFactory",
					new FixedReceiveBufferSizePredictorFactory(8192));
			this.channel = this.bootstrap.bind(inetSocketAddress);
			int port = ((InetSocketAddress) this.channel.getLocalAddress())
					.getPort();
			/* serialNum:host:port */
			this.listenerId = this.serialNum + ":" + this.hostName + ":" + port;
			logger.info("Server bootstrap is binded : "+this.listenerId);
			// Registered only after bind succeeds, so the id always carries the port actually in
			// use.
			this.taskpool.addListenerID(subscriptionId, this.listenerId);
			logger.info("TaskReceiver : " + subscriptionId
					+ " has already start listening port " + port);
		}

		/**
		 * 关闭当前任务接收器对象
		 * 
		 * @throws InterruptedException
		 */
		public void stop() throws InterruptedException {
			// If start never bound a channel, only the executors are released.
			if(this.channel != null) {
				stopRequest = true;
				logger.info("stopping receiver :"+listenerId);
				if(processChannel!=null && processChannel.isOpen()){
					// Closing the active connection stops the result from being written, but
					// processMessage still runs to its end.
					processChannel.close();
				}
				synchronized(isProcessing){
					// The condition is rechecked under the monitor; the handler notifies under the
					// same monitor, so a finish between check and wait is not missed.
					while(isProcessing.get()){
						isProcessing.wait(); //保证任务能够被正确处理完毕
					}
				}
				logger.info("closing receiver :"+listenerId);
				// Accepted connections are closed before the listening channel, and both closes
				// are awaited.
				childChannels.close().awaitUninterruptibly();
				this.channel.close().awaitUninterruptibly();
				logger.info("receiver closed:"+listenerId);
			}
			this.bootstrap.releaseExternalResources();
			logger.info("TaskReceiver :" + listenerId + " has already stop");
		}
		
		public boolean isRunning(){
			// Reports the consumer's flag, not the state of the socket.
			return this.consumer.isRunning();
		}
	}

	private Map<Integer, TaskReceiver> receiverMap = new ConcurrentHashMap<Integer, TaskReceiver>();
	/**
	 * Adds announced through containsNum with isInc true that have not yet reached addReceiver's
	 * finally.
	 */
	private AtomicInteger addingNum = new AtomicInteger(0);

	private static final Logger logger = Logger.getLogger("ReceiverContainer0");

	ReceiverContainer0(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	String getSubscriptionId() {
		return this.subscriptionId;
	}

	boolean containsNum(int serialNum, boolean isInc) {
		if (isInc == false) {
			return this.receiverMap.containsKey(serialNum);
		}

		if (this.receiverMap.containsKey(serialNum) == false) {
			this.addingNum.incrementAndGet();
			return false;
		}
		return true;
	}

	boolean addReceiver(int serialNum, MessageConsumer consumer,
			TaskPool taskPool) throws InterruptedException,
			TaskPoolException, KeeperException {
		if (this.receiverMap.containsKey(serialNum) == true) {
			return false;
		}

		// The receiver is put in the map before start; if start throws, finally removes and stops
		// it, releases the addingNum reservation and lets the exception propagate.
		TaskReceiver receiver = new TaskReceiver(serialNum, consumer,
				taskPool);
		this.receiverMap.put(serialNum, receiver);
		boolean started = false;
		try {
			receiver.start();
			started = true;
		} finally {
			this.addingNum.decrementAndGet();
			if (!started) {
				this.receiverMap.remove(serialNum);
				receiver.stop();
			}
		}

		return true;
	}

	/**
	 * Removes the receiver first and then stops it, waiting for any task in progress.
	 */
	boolean removeReceiver(int serialNum) throws InterruptedException {
		TaskReceiver receiver = this.receiverMap.remove(serialNum);
		if (receiver == null) {
			return false;
		}
		receiver.stop();

		return true;
	}

	int size() {
		return this.receiverMap.size();
	}

	public boolean isEmpty() {
		// An add still in flight counts as non-empty even before its receiver appears in the map.
		if (this.receiverMap.isEmpty() && this.addingNum.get() == 0) {
			return true;
		}
		return false;
	}

	void removeAll() throws InterruptedException{
		// Stops each receiver before clearing the map, so the map still holds any receivers left
		// when a stop throws.
		for (TaskReceiver receiver : this.receiverMap.values()) {
			receiver.stop();
		}
		this.receiverMap.clear();
	}
}
