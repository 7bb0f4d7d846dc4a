/*
 * Keeps the table of cluster nodes and the role schedulers each node serves, and drives those
 * nodes over control channels. The constructor registers the local host as master and subscribes
 * to the node pool. Listener-id callbacks from the pool then parse host:port ids, record ports in
 * portMap, open channels through NodeCommander, and add or drop nodes. Role and subscription calls
 * go to the static ROLES schedulers, which every instance shares. NodeCommander sends
 * ControlMessageImpl commands to nodes, handling them locally for the master, and routes
 * FeedBackMsg replies to the matching NodeScheduler or else to the role scheduler of the
 * subscription.
 */
package udms.core.process.scheduler.impl;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.serialization.ObjectDecoder;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;

import udms.core.process.manager.api.TaskManager;
import udms.core.process.manager.impl.FeedBackMsg;
import udms.core.process.manager.impl.ServerEstablisher;
import udms.core.process.master.api.NodeRolePool;
import udms.core.process.model.api.Subscription;
import udms.core.process.scheduler.api.ControlCommand;
import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.process.scheduler.api.NodeScheduler;
import udms.core.process.scheduler.api.RoleDistributor;
import udms.core.process.scheduler.api.RoleScheduler;
import udms.core.process.scheduler.api.Schedulable;
import udms.core.process.scheduler.exception.DstUnreachableExcetpion;
import udms.core.process.scheduler.exception.NodeRoleException;
import udms.core.process.scheduler.exception.SpotOverflowException;
import udms.core.process.taskpool.api.ListenerObserver;

public class BaseRoleDistributor implements RoleDistributor, ListenerObserver {
	
	/**
	 * One scheduler per role category, static and package-visible, so all distributors share them.
	 * RESPONSER gets an EmptyRoleScheduler, while the other three get a RoleSchedulerImpl.
	 */
	final static Map<NodeRoleCgy, RoleScheduler> ROLES = new HashMap<NodeRoleCgy, RoleScheduler>();
	
	/**
	 * In addNode, an address listed here gets analyzer and indexer roles on its node without being
	 * registered with those role schedulers.
	 */
	private final static Map<String, List<NodeRoleCgy>> NODE_CONFIG = new HashMap<String, List<NodeRoleCgy>>();
	
	/**
	 * Roles written to the node pool for a reachable listener whose host is not yet in nodeTable.
	 */
	private List<NodeRoleCgy> defaultRoleSet = Arrays.asList(NodeRoleCgy.ANALYZER, NodeRoleCgy.INDEXER, NodeRoleCgy.RESPONSER);

	static {
		ROLES.put(NodeRoleCgy.ANALYZER, new RoleSchedulerImpl(NodeRoleCgy.ANALYZER));
		ROLES.put(NodeRoleCgy.INDEXER, new RoleSchedulerImpl(NodeRoleCgy.INDEXER));
		ROLES.put(NodeRoleCgy.RESPONSER, new EmptyRoleScheduler(NodeRoleCgy.RESPONSER));
		ROLES.put(NodeRoleCgy.DISPATCHER, new RoleSchedulerImpl(NodeRoleCgy.DISPATCHER));
	}
	
	private Map<String, NodeScheduler> nodeTable;
	
	private String masterNode;
	
	private NodeRolePool nodePool;
	
	private NodeCommander nodeCommander = new NodeCommander();
	
	private TaskManager manager;
	
	private static Logger logger = Logger.getLogger("Scheduler.RoleDistributor");
	
	/**
	 * Maps a host to the port of its control listener. It is filled from listener ids and read to
	 * rebuild host:port ids and to reconnect dropped channels.
	 */
	private ConcurrentMap<String, Integer> portMap = new ConcurrentHashMap<String, Integer>(100);
	
	public BaseRoleDistributor(NodeRolePool nodePool, TaskManager manager) {
		nodeTable = new ConcurrentHashMap<String, NodeScheduler>(100);
		this.nodePool = nodePool;
		this.manager = manager;
		
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			throw new RuntimeException("Failed to start ReceiverController", e);
		}
		// The field initializer has already built nodeCommander, and with it the listener that
		// receives node results, before this line runs.
		masterNode = inetAddress.getHostAddress();
		
		nodePool.addNodeObserver(this);
		NodeScheduler master = new NodeSchedulerImpl(masterNode, nodeCommander);
		nodeTable.put(masterNode, master);
		// On the master only node.addRole is called, unlike the plain branch of addNode, which
		// also calls roleScheduler.addNode.
		master.addRole(ROLES.get(NodeRoleCgy.DISPATCHER));
		master.addRole(ROLES.get(NodeRoleCgy.INDEXER));
		master.addRole(ROLES.get(NodeRoleCgy.ANALYZER));
		// Publishes the listener id returned by ServerEstablisher as the master info in the pool.
		nodePool.setMasterInfo(nodeCommander.getListenerId());
		
		logger.info("Role Distributor has initialized!");
	}
	
	@Override
	public void start() {
		logger.info("Role Distributor has started!");
	}
	
	@Override
	public void shutdown() throws InterruptedException {
		nodeCommander.close();
	}
	
	@Override
	public void notifyRoleMod(String address) {
		// If portMap has no entry for the address, the id ends in "null". An address missing from
		// nodeTable makes the next line throw NullPointerException.
		StringBuilder listener = new StringBuilder(address).append(':').append(portMap.get(address));
		nodePool.setRole(listener.toString(), nodeTable.get(address).getRoles());
	}
	
	@Override
	public boolean addNode(String address) throws IllegalArgumentException {
		if(!checkAddress(address))
			throw new IllegalArgumentException("Illegal ip address when add node");
		
		// An existing node is left unchanged and false is returned.
		if(nodeTable.containsKey(address))
			//check whether the node exists
			return false;
		else if(NODE_CONFIG.containsKey(address)) {
			// The node is put in the table before it gets roles.
			NodeScheduler node = new NodeSchedulerImpl(address, nodeCommander);
			nodeTable.put(address, node);
			RoleScheduler roleScheduler = ROLES.get(NodeRoleCgy.ANALYZER);
			node.addRole(roleScheduler);
			roleScheduler = ROLES.get(NodeRoleCgy.INDEXER);
			node.addRole(roleScheduler);
		}
		else {
			// Links both ways: each role scheduler learns of the node, and the node records the
			// scheduler.
			NodeScheduler node = new NodeSchedulerImpl(address, nodeCommander);
			nodeTable.put(address, node);
			RoleScheduler roleScheduler = ROLES.get(NodeRoleCgy.ANALYZER);
			roleScheduler.addNode(node);
			node.addRole(roleScheduler);
			roleScheduler = ROLES.get(NodeRoleCgy.INDEXER);
			roleScheduler.addNode(node);
			node.addRole(roleScheduler);
		}
		return true;
	}
	
	/**
	 * Used by the listener callbacks. Hosts already in the table are skipped, and new ones get
	 * analyzer and indexer roles on the node only.
	 */
	private void addNodes(Collection<String> nodes) {
		for(String node : nodes) {
			if(!nodeTable.containsKey(node)) {
				NodeScheduler n = new NodeSchedulerImpl(node, nodeCommander);
				nodeTable.put(node, n);
				n.addRole(ROLES.get(NodeRoleCgy.ANALYZER));
				n.addRole(ROLES.get(NodeRoleCgy.INDEXER));
			}
		}
	}
	
	@Override
	public boolean rmNode(String address) throws IllegalArgumentException {
		if(!checkAddress(address))
			throw new IllegalArgumentException("Illegal ip address when remove node");
		
		// The node leaves the table before dispose(true) runs. An unknown address returns false.
		NodeScheduler node = nodeTable.remove(address);
		if(node == null)
			//check whether the node exists
			return false;
		node.dispose(true);
		return true;
	}
	
	@Override
	public boolean addNodeRole(String address, NodeRoleCgy roleCgy) throws IllegalArgumentException, NodeRoleException {
		if(!checkAddress(address))
			throw new IllegalArgumentException("Illegal ip address when add node");
		
		if(!checkLegality(address, roleCgy))
			throw new NodeRoleException();
		
		NodeScheduler node = nodeTable.get(address);
		if(node == null)
			return false;
		else {
			// The result is that of node.addRole, so a node that refuses the role yields false.
			if(!node.addRole(ROLES.get(roleCgy)))
				return false;
			else
				return true;
		}
	}
	
	@Override
	public boolean setSubscription(Subscription subscription) {
		NodeRoleCgy roleCgy = subscription.getRoleCgy();
		// A category with no entry in ROLES would make this throw NullPointerException.
		return ROLES.get(roleCgy).setSubscription(subscription);
	}
	
	@Override
	public boolean rmSubscription(NodeRoleCgy roleCgy, String subscriptionId) {
		return ROLES.get(roleCgy).rmSubscription(subscriptionId);
	}
	
	@Override
	public boolean modNodeRole(String address, NodeRoleCgy newValue) throws IllegalArgumentException, NodeRoleException {
		// Unlike addNodeRole, an unknown node throws IllegalArgumentException instead of returning
		// false.
		NodeScheduler node = nodeTable.get(address);
		if(node == null)
			throw new IllegalArgumentException("the node does't exits or unavailable");
		else {
			if(!node.addRole(ROLES.get(newValue)))
				return false;
			else {
				// The new role is already on the node; only after dispose(false) is the node
				// handed to the new role's scheduler.
				node.dispose(false);//remove pending entities
				ROLES.get(newValue).addNode(node);
				return true;
			}
		}
	}
	
	@Override
	public boolean modNodeRole(String address, NodeRoleCgy oldValue, NodeRoleCgy newValue) 
			throws IllegalArgumentException, NodeRoleException, SpotOverflowException {
		NodeScheduler node = nodeTable.get(address);
		if(node == null)
			throw new IllegalArgumentException("the node does't exits or unavailable");
		else {
			if(!node.addRole(ROLES.get(newValue)))
				return false;
			else {
				// The old role is dropped only after the new one is accepted, so a refused addRole
				// leaves the node as it was. The result of rmRole is not checked.
				node.rmRole(oldValue);
				ROLES.get(newValue).addNode(node);
				return true;
			}
		}
	}
	
	@Override
	public boolean rmNodeRole(String address,NodeRoleCgy roleCgy) 
			throws IllegalArgumentException, NodeRoleException, SpotOverflowException{
		if(!checkAddress(address))
			throw new IllegalArgumentException("Illegal ip address when add node");
		
		if(!checkLegality(address, roleCgy))
			throw new NodeRoleException();
		
		NodeScheduler node = nodeTable.get(address);
		// False both for an unknown node and for a role the node would not remove.
		if(node == null || !node.rmRole(roleCgy))
			return false;
		return true;
	}
	
	/**
	 * Synchronized together with listeneridsChanged, so two listener lists are never applied at
	 * once.
	 */
	@Override
	public synchronized void listeneridsLoaded(List<String> listenerids) {
		logger.debug("######################");
		logger.debug("Load nodes information from zookeeper!");
		
		Set<String> nodes = new HashSet<String>(listenerids.size());
		for(String listener : listenerids) {
			//listener id has the form host:port
			String[] subs = listener.split(":");
			if(subs.length != 2)
				throw new IllegalArgumentException("Illegal control listener id on zookeeper");
			final String host = subs[0];
			Integer port = Integer.parseInt(subs[1]);
			// The port is stored before connecting, so even an unreachable host keeps an entry for
			// later reconnects.
			portMap.put(host, port);
			
			try {
				// An unreachable host is skipped: it gets no default roles and is not added as a
				// node.
				nodeCommander.connect(host, port);
			} catch(DstUnreachableExcetpion e) {
				continue;
			}
			if(!nodeTable.containsKey(host)) {
				nodePool.setRole(listener, defaultRoleSet);
			}
			// The master is still connected above, because performCommand fetches a channel before
			// checking for the master.
			if(host.equals(masterNode))
				continue;
			
			nodes.add(host);
		}
		addNodes(nodes);
		
		logger.debug(nodes);
		logger.debug("######################");
		
		logger.debug("######################");
		logger.debug("Load nodes information from zookeeper completed!");
		logger.debug("######################");
	}
	
	@Override
	public synchronized void listeneridsChanged(List<String> listenerids) {
		logger.debug("######################");
		logger.debug(new StringBuilder("nodes information changed from zookeeper: ").append(listenerids));
		logger.debug("######################");
		
		Set<String> nodes = new HashSet<String>(listenerids.size());
		for(String listener : listenerids) {
			//listener id has the form host:port
			String[] subs = listener.split(":");
			if(subs.length != 2)
				throw new IllegalArgumentException("Illegal control listener id on zookeeper");
			final String host = subs[0];
			Integer port = Integer.parseInt(subs[1]);
			portMap.put(host, port);
			
			try {
				nodeCommander.connect(host, port);
			} catch(DstUnreachableExcetpion e) {
				continue;
			}
			if(!nodeTable.containsKey(host)) {
				nodePool.setRole(listener, defaultRoleSet);
			}
			if(host.equals(masterNode))
				continue;
			
			nodes.add(host);
		}
		
		addNodes(nodes);
		
		// Any host in portMap that is absent from this list, or was unreachable this round, is
		// dropped from portMap, nodeTable and the channel map. For example, with portMap holding
		// A, B and the master, the list [A:1, master:2] removes only B.
		for(Iterator<String> it=portMap.keySet().iterator(); it.hasNext(); ) {
			String host = it.next();
			if(!nodes.contains(host) && !host.equals(masterNode)) {
				it.remove();
				rmNode(host);
				nodeCommander.disconnect(host);
			}
		}
	}
	
	
	@Override
	public Collection<NodeScheduler> getNodeTable() {
		// A live view of the concurrent map that reflects later additions and removals.
		return nodeTable.values();
	}
	
	//TODO:check the address
	private boolean checkAddress(String address) {
		return true;
	}
	
	//TODO:check legality
	private boolean checkLegality(String address, NodeRoleCgy roleCgy) {
		return true;
	}
	
	/**
	 * Inner class that uses the outer portMap, nodeTable, masterNode and manager.
	 */
	protected class NodeCommander {
		
		private ClientBootstrap bootstrap;
		
		private NioClientSocketChannelFactory channelFactory;
		
		private String listenerId;
		
		private Map<String, Channel> channelMap = new ConcurrentHashMap<String, Channel>(100);
		
		public NodeCommander() {
			initBootstrap();
			// The listener built by ServerEstablisher also uses a ResultHandler, so messages
			// arriving there follow the same path as replies on client channels.
			listenerId = ServerEstablisher.establish(new ResultHandler());
		}
		
		
		public String getListenerId() {
			return listenerId;
		}
		
		private void initBootstrap() {
			if(bootstrap == null) {
				if(channelFactory == null) {
					channelFactory = new NioClientSocketChannelFactory(
							Executors.newCachedThreadPool(),
							Executors.newCachedThreadPool());
				}
				bootstrap = new ClientBootstrap(channelFactory);
				// ObjectEncoder and ObjectDecoder use Java serialization, so every message sent
				// must be Serializable. Each channel gets its own ResultHandler.
				bootstrap.setPipelineFactory(new ChannelPipelineFactoryImpl());
				bootstrap.setOption("tcpNoDelay", true);
				bootstrap.setOption("keepAlive", true);
			}
		}
		
		private final class ChannelPipelineFactoryImpl implements ChannelPipelineFactory {
			@Override
			public ChannelPipeline getPipeline() {
				ChannelPipeline pipeline = Channels.pipeline();
				pipeline.addLast("resultDecoder", new ObjectDecoder());
				pipeline.addLast("messageEncoder", new ObjectEncoder());
				pipeline.addLast("resultHandler", new ResultHandler());
				return pipeline;
			}
		}
		
		class ResultHandler extends SimpleChannelUpstreamHandler {
			
			@Override
			public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
				// Any other object type throws ClassCastException, which Netty passes to
				// exceptionCaught, and that closes the channel.
				FeedBackMsg result = (FeedBackMsg)e.getMessage();
				processMessage(result, e.getChannel());
			}
			
			@Override
			public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
				logger.debug("netty exception caught by NodeCommander: " + e.getCause(), e.getCause());
				e.getChannel().close();
			}
		}
		
		public void close() throws InterruptedException {
			for(Channel channel : channelMap.values()) {
				channel.close();
			}
			// Releases the NIO thread pools after every cached channel is closed; the bootstrap
			// cannot connect afterwards.
			channelFactory.releaseExternalResources();
		}
		
		private Channel addClient(String host, int port) throws DstUnreachableExcetpion {
			ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
			try {
				// Blocks until the connect finishes. On interrupt the flag is restored, and an
				// unfinished future reports no success, so the call throws.
				future.await();
			} catch (InterruptedException e) {
				logger.warn("The control worker is interrupted!");
				Thread.currentThread().interrupt();
			}
			if (future.isSuccess()) {
				Channel ch = future.getChannel();
				// Replaces any earlier channel for the host without closing it; connect closes the
				// old one.
				channelMap.put(host, ch);
				return ch;
			} else {
				logger.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				logger.info(new StringBuilder("channel reconnected failed : ").append(host));
				logger.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				throw new DstUnreachableExcetpion(host, port);
			}
		}
		
		//get the cached channel, reconnecting when it is not active
		private Channel getChannel(String host) throws DstUnreachableExcetpion {
			Channel channel = channelMap.get(host);
			if(channel == null || !channel.isConnected()) {
				logger.info(
						new StringBuilder("channel is not active, reconnect: ").append(host));
				// Reconnects on the port recorded from the listener ids. A host with no recorded
				// port throws with port 0.
				Integer port = portMap.get(host);
				if(port == null) {
					logger.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					logger.info(new StringBuilder("channel port is null: ").append(host));
					logger.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					throw new DstUnreachableExcetpion(host);
				}
				else
					return addClient(host, port);
			}
			else
				return channel;
		}
		
		//perform the particular command among entities
		void performCommand(String host, Schedulable entity, ControlCommand command) throws DstUnreachableExcetpion  {
			// A missing or unreachable channel throws even for the master, before any local
			// processing.
			final Channel channel = getChannel(host);//simpler to perform without checking returned value
			
			//the master node processes the command locally
			if(host.equals(masterNode)){
				// The master runs the command through the task manager's controller, and its
				// feedback goes through processMessage with no channel, so nothing is closed.
				FeedBackMsg feedback = manager.getController().processCommand(
								new ControlMessageImpl(host, entity.getSubscription().getSubscriptionId(), 
										entity.getSqnNum(), command));
				if(feedback != null)
					processMessage(feedback, null);
				return;
			}
			// The write is asynchronous and its result is not awaited.
			channel.write(
					new ControlMessageImpl(host, entity.getSubscription().getSubscriptionId(), 
							entity.getSqnNum(), command));
		}
		
		boolean connect(String host, Integer port) throws DstUnreachableExcetpion {
			Channel old = channelMap.get(host);
			// addClient throws on failure instead of returning null, so a failed connect leaves
			// the old channel cached and open.
			Channel channel = addClient(host, port);
			channelMap.put(host, channel);
			if(old != null && old != channel)
				old.close();
			if(channel != null) return true;
			return false;
		}
		
		void disconnect(String host){
			// Removing the entry first means getChannel will reconnect through portMap if the host
			// is commanded again.
			Channel channel = channelMap.remove(host);
			if(channel != null && channel.isConnected())
				channel.close();
		}
		
		private void processMessage(FeedBackMsg msg, Channel channel) {
			String subId = msg.getDescription();
			String destination = msg.getDestination();
			// A null destination or one not in nodeTable routes the message to the role scheduler
			// of its subscription, as a dispatcher request.
			NodeScheduler node = null;
			if(destination != null)
				node = nodeTable.get(msg.getDestination());
			if(node == null) {
				try {
					logger.debug("######################################");
					logger.info(new StringBuilder("get request from dispatcher : ").append(msg));
					logger.debug("######################################");
					RoleScheduler roleScheduler = ROLES.get(Subscription.getRoleCgy(subId));
					if(!msg.isDone())
						if(msg.getCommand() == ControlCommand.START){
							// For example, an unfinished START with sqnNum 3 calls
							// incEntityNum(subId, 3, false), while sqnNum 0 changes nothing. An
							// unfinished message with another command removes the subscription,
							// and a finished CANCEL reclaims its entity; finished messages with
							// other commands do nothing.
							int sqnNum = 0;
							if((sqnNum = msg.getSqnNum()) != 0)
								roleScheduler.incEntityNum(subId, sqnNum, false);
						}
						else roleScheduler.rmSubscription(subId);
					else
						if(msg.getCommand() == ControlCommand.CANCEL)
							roleScheduler.reclaim(subId, msg.getSqnNum());
					// Not reached when SpotOverflowException is thrown, so that channel stays
					// open.
					if(channel != null) channel.close();
				} catch (SpotOverflowException ex) {
					logger.warn(new StringBuilder("SpotsOverflow! : ")
					.append(ex.getDestination()), ex);
				}
				return;
			}
			logger.debug("######################################");
			logger.info(new StringBuilder("get message from receiver : ").append(msg));
			logger.debug("######################################");
			// Feedback for a known node goes to its NodeScheduler.
			node.feedback(msg);
			//no need to disconnect the channel with the dispatcher
			if(!subId.endsWith("_DISPATCHER")) {
				// Channels for subscription ids ending in "_DISPATCHER" stay open; all others are
				// closed after the feedback.
				if(channel != null) channel.close();
			}
		}
	}
}
