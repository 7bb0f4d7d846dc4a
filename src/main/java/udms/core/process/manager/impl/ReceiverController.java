/*
 * Runs a server on a port the OS picks, at the local host address, that receives serialized
 * ControlMessage objects and turns each into a call on the BaseTaskManager. The constructor only
 * builds the Netty bootstrap. start binds the port and publishes "host:port" through
 * ServerPublish, so peers can only find this node after start. Each connection's pipeline decodes
 * with UDMSObjectDecoder, hands the message to MessageHandler, and encodes any FeedBackMsg reply
 * with ObjectEncoder on the same connection. stop closes the server channel and blocks until it is
 * closed.
 */
package udms.core.process.manager.impl;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;

import udms.core.process.model.api.Subscription;
import udms.core.process.scheduler.api.ControlCommand;
import udms.core.process.scheduler.api.ControlMessage;
import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.server.ServerPublish;

public class ReceiverController {
	private ServerBootstrap bootstrap;
	private Channel channel;
	private BaseTaskManager manager;
	private ServerPublish publisher;
	private static String host;
	private static Logger logger = Logger.getLogger("ReceiverController");

	static {
		// The address is resolved once, at class load; if it cannot be resolved, the
		// RuntimeException makes class initialization fail, and no instance can be built.
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			throw new RuntimeException("Failed to start ReceiverController", e);
		}
		host = inetAddress.getHostAddress();
	}
	
	public static String getHostName() {
		return host;
	}
	
	public ReceiverController(BaseTaskManager manager, ServerPublish publisher) {
		this.manager = manager;
		this.publisher = publisher;
		// Netty's NIO server factory takes two cached pools, one for accepting connections and one
		// for socket I/O.
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool()));
		// Each accepted connection gets a fresh pipeline and its own MessageHandler. A write on
		// the channel starts at the tail of the pipeline, so replies pass through the
		// ObjectEncoder.
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() throws Exception {
				ChannelPipeline pipeline = Channels.pipeline();
				pipeline.addLast("decode", new UDMSObjectDecoder());
				pipeline.addLast("handler", new MessageHandler());
				pipeline.addLast("encode", new ObjectEncoder());
				return pipeline;
			}
		});
	}
	
	public void start() {
		// Port 0 lets the OS choose a free port; the real port is read back from the bound channel
		// on the next lines.
		InetSocketAddress inetSocketAddress = new InetSocketAddress(host ,0);
		channel = bootstrap.bind(inetSocketAddress);
		int port = ((InetSocketAddress)channel.getLocalAddress()).getPort();
		StringBuilder listener = new StringBuilder(host)
			.append(':').append(port);
		publisher.publish(listener.toString());
	}
	
	public void stop() {
		if (channel != null) {
			// await blocks until the close completes. On interrupt the thread's interrupt flag is
			// set again so callers can still see it.
			ChannelFuture future = channel.close();
			try {
				future.await();
			} catch (InterruptedException e) {
				logger.error("error in stop ReceiverController!");
				Thread.currentThread().interrupt();
			}
		}
	}

	private class MessageHandler extends SimpleChannelUpstreamHandler {
		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
				throws Exception {
			// The decoded object is cast to ControlMessage; any other type throws here and ends up
			// in exceptionCaught. A null feedback means no reply is written.
			FeedBackMsg feedback = processCommand((ControlMessage)e.getMessage());
			if (feedback != null) {
				e.getChannel().write(feedback);
			}
		}
		
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
				throws Exception {
			// Errors are only logged; the connection stays open.
			logger.error("Exception caught when receiving messges from boss : ", e.getCause());
			logger.error(e.toString());
		}
	}
	
	/**
	 * Subscription ids that end with the DISPATCHER role name (e.g. "xDISPATCHER") drive
	 * addJobDispatcher on START and removeJobDispatcher on any other command. These are the only
	 * calls that return a FeedBackMsg. For other ids, START calls addTaskReceiver, CANCEL calls
	 * removeRemoteReceiver, and any other command does nothing. All of these paths, and any
	 * exception, return null, so the sender gets no reply.
	 */
	public FeedBackMsg processCommand(ControlMessage msg) {
		try {
			ControlCommand command = msg.getCommand();
			String subId = msg.getSubscriptionId();
			boolean result = false;
			if (subId.endsWith(NodeRoleCgy.DISPATCHER.name())) {	
				if (command == ControlCommand.START) {
					logger.info(new StringBuilder("get command for starting ").append(msg.getSubscriptionId())
							.append(" : ").append(msg.getSerialNum()).toString());
					result = manager.addJobDispatcher(Subscription.getCtsName(subId));
				} else {
					result = manager.removeJobDispatcher(Subscription.getCtsName(subId));
				}
				// The reply echoes the serial number, command and subscription id, plus this
				// node's host, so the sender can match it to its request.
				return new FeedBackMsg(host, msg.getSerialNum(), msg.getCommand(), result, msg.getSubscriptionId());
			} 
			if (command == ControlCommand.START) {
				logger.info(new StringBuilder("get command for starting ").append(msg.getSubscriptionId())
						.append(" : ").append(msg.getSerialNum()).toString());
				result = manager.addTaskReceiver(msg.getSubscriptionId(),msg.getSerialNum());
			} else if (command == ControlCommand.CANCEL){
				logger.info(new StringBuilder("get command for cancaling ").append(msg.getSubscriptionId())
						.append(" : ").append(msg.getSerialNum()).toString());
				result = manager.removeRemoteReceiver(msg.getSubscriptionId(), msg.getSerialNum());
			} 
		} catch (Exception ex) {
			// Only the exception class and its cause are logged. A null subscription id or command
			// also lands here and yields null.
			logger.error(ex.getClass());
			logger.error("caused by : ", ex.getCause());
		}
		
		return null;
	}
}
