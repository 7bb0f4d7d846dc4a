package udms.core.DIndex.node;

import udms.core.DIndex.protocol.InteractionProtocol;

/**
 * What a node operation works with: the node, the protocol, the node's local shards and the
 * content server of the configured class.
 */
public class NodeContext {

	private final DSearchNode _node;
	private final InteractionProtocol _protocol;
	private final NodeShardManager _shardManager;
	private final String _serverClassName;

	public NodeContext(DSearchNode node, InteractionProtocol protocol, NodeShardManager shardManager, String serverClassName) {
		_node = node;
		_protocol = protocol;
		_shardManager = shardManager;
		_serverClassName = serverClassName;
	}

	public DSearchNode getNode() {
		return _node;
	}

	public InteractionProtocol getProtocol() {
		return _protocol;
	}

	public NodeShardManager getShardManager() {
		return _shardManager;
	}

	/**
	 * The content server of the configured class, or null while the node runs none.
	 */
	public IContentServer getContentServer() {
		return _node.getContentServer(_serverClassName);
	}
}
