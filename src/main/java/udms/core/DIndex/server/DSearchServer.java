package udms.core.DIndex.server;

import java.io.IOException;
import java.net.BindException;

import org.I0Itec.zkclient.NetworkUtil;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ipc.RPC;
import org.apache.log4j.Logger;

import udms.core.DIndex.master.DSearchNodeManager;

/**
 * 
 * 对外提供RPC服务，并在初始化时启动结点管理
 * 
 */

public class DSearchServer {

	protected final static Logger logger = Logger
			.getLogger(DSearchServer.class);

	private DSearchNodeManager _nodeMaster;

	private IServerNodeSelection _nodeSelection;

	private ISearchNodeServer _searchNodeServer;

	private int _serverPort = 6456;

	private RPC.Server _server;

	/**
	 * 使用DSearchNodeManager, IServerNodeSelection, ISearchNodeServer进行初始化
	 * 
	 * @param nodeMaster
	 * @param shardSelection
	 * @param nodeServer
	 */
	public DSearchServer(DSearchNodeManager nodeMaster,
			IServerNodeSelection shardSelection, ISearchNodeServer nodeServer) {
		this._nodeMaster = nodeMaster;
		this._nodeSelection = shardSelection;
		this._searchNodeServer = nodeServer;
	}

	/**
	 * 各成员初始化，如果发生异常，马上退出
	 */
	public void start() {
		// 初始化各个成员的connection
		this._nodeSelection.start();
		// 启动对外服务
		this._server = startSearchNodeServer();
		// 启动结点管理
		this._nodeMaster.start();

	}

	/**
	 * 从默认端口开始逐个尝试，直到找到空闲端口
	 */
	public RPC.Server startSearchNodeServer() {
		int startPort = _serverPort;
		String hostname = NetworkUtil.getLocalhostName();
		int tryCount = 10000;

		RPC.Server _rpcServer = null;

		while (_rpcServer == null) {
			try {
				// The server uses 25 handler threads and a fresh Configuration. A BindException
				// means the port is taken and the next port is tried; any other IOException
				// aborts.
				_rpcServer = RPC.getServer(_searchNodeServer, "0.0.0.0", _serverPort,
						25, false, new Configuration());
				logger.info(_searchNodeServer.getClass().getSimpleName()
						+ " server started on : " + hostname + ":"
						+ _serverPort);
			} catch (BindException e) {
				// Starting at 6456, ports 6456 through 16456 are tried before giving up.
				// _serverPort keeps the port that bound, so the log line shows it.
				if (_serverPort - startPort < tryCount)
					_serverPort++;
				else
					throw new RuntimeException("tried " + tryCount
							+ " ports and no one is free...");
			} catch (IOException e) {
				throw new RuntimeException("unable to create rpc server", e);
			}
		}
		_rpcServer.start();

		return _rpcServer;
	}

	/**
	 * 释放各成员资源
	 */
	public void stop() {

		// Shutdown runs in the reverse of start(): node management, then the RPC server, then node
		// selection.
		this._nodeMaster.stop();

		this._server.stop();

		this._nodeSelection.stop();
	}

}
