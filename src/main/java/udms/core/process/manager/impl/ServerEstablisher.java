/*
 * A single shared instance, built when the class loads, holds one Netty server bootstrap on the
 * local host address. The static establish binds a new server channel, on a port the OS picks, for
 * each call. It installs a pipeline of UDMSObjectDecoder, the caller's handler and ObjectEncoder
 * on that channel's config, then returns the bound address as "host:port" for the caller to
 * publish. Every call opens another port; none are closed here.
 */
package udms.core.process.manager.impl;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;

public class ServerEstablisher {
	private String host;
	private ServerBootstrap bootstrap;
	/**
	 * Created during class initialization, so an unresolvable local host makes the constructor's
	 * RuntimeException fail the class load.
	 */
	private static ServerEstablisher establisher = new ServerEstablisher();
	private static final Logger logger = Logger.getLogger("ServerEstablisher");
	
	private ServerEstablisher() {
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
	}
	
	private Channel establish() {
		InetSocketAddress inetSocketAddress = new InetSocketAddress(host , 0);
		return bootstrap.bind(inetSocketAddress);
	}
	
	public static String establish(final ChannelHandler handler) {
		Channel channel = establisher.establish();
		// The same handler instance goes into every pipeline this factory creates, so one handler
		// object serves all connections on this port.
		channel.getConfig().setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() throws Exception {
				ChannelPipeline pipeline = Channels.pipeline();
				pipeline.addLast("decode", new UDMSObjectDecoder());
				pipeline.addLast("handler", handler);
				pipeline.addLast("encode", new ObjectEncoder());
				return pipeline;
			}
		});
		// The returned string is the host address, a colon and the port read back from the bound
		// channel, since port 0 was requested.
		StringBuilder builder = new StringBuilder(establisher.host)
			.append(':').append(((InetSocketAddress)channel.getLocalAddress()).getPort());
		logger.info(new StringBuilder("Established a netty server using ").append(builder.toString())
				.append(" with ").append(handler.getClass()).toString());
		return builder.toString();
	}
}
