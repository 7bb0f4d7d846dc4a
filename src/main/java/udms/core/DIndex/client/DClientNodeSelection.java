/*
 * Wraps a Hadoop RPC proxy to a remote ISearchNodeServer and answers shard and node lookups by
 * forwarding them to that server. init() must run first, because every query method uses
 * _proxyServer, which stays null until init succeeds. Each query turns its shard or index names
 * into a String array, calls the server and returns the node-to-shard map taken from the
 * OptimizationRes it gets back. An IllegalArgumentException from a call is logged at debug level
 * and the method returns null. update, remove and removeNode do nothing here. The no-argument
 * constructor targets the local host name on port 6456.
 */
package udms.core.DIndex.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.I0Itec.zkclient.NetworkUtil;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ipc.RPC;
import org.apache.log4j.Logger;

import udms.core.DIndex.dexception.ShardAccessException;
import udms.core.DIndex.server.ISearchNodeServer;
import udms.core.DIndex.server.OptimizationInfo;
import udms.core.DIndex.server.OptimizationRes;

public class DClientNodeSelection implements IClientNodeSelection {
	private static Logger logger = Logger
			.getLogger(DClientNodeSelection.class);
	/**
	 * Protocol interface passed to RPC.getProxy; the two shorter constructors set it to
	 * ISearchNodeServer itself.
	 */
	private Class<? extends ISearchNodeServer> _nodeServerClass;
	private String _serverHost;
	private int _port;
	/**
	 * Null until init() succeeds; every query method dereferences it, so calling one earlier, or
	 * after init failed, throws NullPointerException.
	 */
	private ISearchNodeServer _proxyServer;

	public DClientNodeSelection(Class<? extends ISearchNodeServer> server,
			String host, int port) {
		_nodeServerClass = server;
		_serverHost = host;
		_port = port;
	}

	public DClientNodeSelection(String host, int port) {
		_nodeServerClass = ISearchNodeServer.class;
		_serverHost = host;
		_port = port;
	}

	public DClientNodeSelection() {
		_nodeServerClass = ISearchNodeServer.class;
		_serverHost = NetworkUtil.getLocalhostName();
		_port = 6456;
	}

	/**
	 * Gets the proxy with client version 0 and a new default Configuration; an IOException is
	 * printed and swallowed, leaving _proxyServer unchanged.
	 */
	public void init() {
		// 通过IP与端口连接远程服务
		InetSocketAddress add = new InetSocketAddress(_serverHost, _port);
		try {
			// 通过RPC客户端获得远程节点代理
			_proxyServer = (ISearchNodeServer) RPC.getProxy(_nodeServerClass,
					0, add, new Configuration());
			if (logger.isDebugEnabled() && _proxyServer != null) {
				System.out.println("-----------------proxy not null -----------------");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void update(String shard, Collection<String> nodes) {

	}

	@Override
	public Collection<String> getShard2Nodes(String shard) {
		// Sends a one-element shard array and then reads the node list for that same shard back
		// out of the result.
		return _proxyServer.getNode2Shards(new String[] { shard })
				.getShard2Node(shard);
	}

	@Override
	public List<String> remove(String shard) {
		return null;
	}

	public void removeNode(String node) {
	}

	/*
	 * 调用远程节点的get方法，返回其结果；参数非法时返回null
	 */
	public OptimizationRes get(OptimizationInfo info) {
		try {
			return _proxyServer.get(info);
		} catch (IllegalArgumentException e) {
			logger.debug("illegal argument", e);
		}

		return null;
	}

	public Map<String, List<String>> getNode2ShardsByIndexNames(
			String[] indexNames) {
		try {
			// 通过代理服务调用远程方法获得OptimizationRes
			OptimizationRes res = _proxyServer
					.getNode2ShardsByIndexNames(indexNames);
			return res.getNode2Shard();

		} catch (IllegalArgumentException e) {
			logger.debug("illegal argument", e);
		}
		return null;
	}

	public Map<String, List<String>> createNode2ShardsMap(
			Collection<String> shards, String[] excludedNodes)
					throws ShardAccessException {

		// The remote methods take String arrays; an empty collection is sent as an empty array.
		String[] askShards = shards.toArray(new String[shards.size()]);
		try {
			// 通过代理服务调用远程方法获得OptimizationRes
			OptimizationRes res = _proxyServer.getNode2Shards(askShards,
					excludedNodes);
			return res.getNode2Shard();

		} catch (IllegalArgumentException e) {
			logger.debug("illegal argument", e);
		}

		return null;
	}

	@Override
	public Map<String, List<String>> createNode2ShardsMap(
			Collection<String> shards) throws ShardAccessException {
		String[] askShards = shards.toArray(new String[shards.size()]);

		try {
			// 通过代理服务调用远程方法获得OptimizationRes
			OptimizationRes res = _proxyServer.getNode2Shards(askShards);
			return res.getNode2Shard();

		} catch (IllegalArgumentException e) {
			logger.debug("illegal argument", e);
		}
		return null;
	}

}
