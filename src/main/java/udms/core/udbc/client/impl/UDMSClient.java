/*
 * Client for the UDMS service. It reads connection settings from a properties file, connects to
 * ZooKeeper and picks one server from the children of NODE_PATH. On that server it opens two
 * remote agents, one on each configured port. The connection agent opens a session from the user
 * name and password, and a daemon thread keeps the session alive with heartbeats. The ULProcessor
 * agent carries every later request, each sent with that session id. A watcher keeps the shared
 * server list in step with ZooKeeper, blob contents are opened locally through a BlobManager built
 * from the HBase and DFS settings, and close releases the ZooKeeper session and both agents at
 * most once per open.
 */
package udms.core.udbc.client.impl;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import udms.core.log.exception.NullTransactionException;
import udms.core.log.exception.TransactionCommitFailException;
import udms.core.log.exception.TransactionException;
import udms.core.log.exception.TransactionIdAssignException;
import udms.core.log.exception.TransactionRollbackFailException;
import udms.core.plugins.analyzer.AnalyzerInfo;
import udms.core.plugins.api.PluginInfo;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.plugins.indexer.IndexerInfo;
import udms.core.plugins.searcher.SearcherInfo;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.DefinitionConverter;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.process.monitor.CollectionCounter;
import udms.core.repository.api.Blob;
import udms.core.repository.api.BlobManager;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.RemoteException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.BlobManagerImpl;
import udms.core.repository.impl.CTSImpl;
import udms.core.repository.impl.FeatureTypeImpl;
import udms.core.repository.impl.NameSpaceConverter;
import udms.core.security.accesscontrol.exception.LoginException;
import udms.core.security.accesscontrol.exception.NoPermissionException;
import udms.core.security.accesscontrol.exception.RoleNotExistException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.udbc.client.api.PreparedStatement;
import udms.core.udbc.client.api.Statement;
import udms.core.udbc.client.api.ULClient;
import udms.core.udbc.server.api.Connection;
import udms.core.udbc.server.api.ULProcessor;
import udms.core.udbc.server.exception.NotSetNameSpaceException;
import udms.core.udbc.server.impl.ParseException;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;
import udms.core.utils.FileNameUtil;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZkConnectException;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;

/**
 * 此类位udm系统的客户端类
 * 
 *
 */
public class UDMSClient implements Closeable, ULClient {

	/** zookeeper连接的socket */
	private ZooKeeperItf zk;

	/** 注册服务的节点列表 */
	private List<String> servers = Collections
			.synchronizedList(new ArrayList<String>());

	/** zookeeper连接事件的监听方法 */
	private UDMSWatcher watcher = new UDMSWatcher();

	/** 客户端是否已关闭 */
	private boolean isClosed = true;

	private Logger log = Logger.getLogger(UDMSClient.class);

	/** 服务节点的ip */
	private String serverIp;

	/** 服务注册节点的znode路径 */
	private static final String NODE_PATH = "/udms/udmsServerNodes";

	/**
	 * Relative path, so FileInputStream resolves it against the working directory of the process;
	 * only the two-argument constructor uses it.
	 */
	private static final String CLIENT_CONFIG = "conf/udms.properties";

	/** Zookeeper 配置信息 */
	private String ZookeeperString;
	/**
	 * Filled by getConfig; the timeout is kept as text and parsed to an int only when the
	 * constructor connects to ZooKeeper.
	 */
	private String ZookeeperTimeout;
	/**
	 * HBase quorum and port are read only by newBlobManager, to build the table factory.
	 */
	private String HBaseQuorum;
	private String HBasePort;
	/**
	 * DFS address and name are passed, together with the table factory, to BlobManagerImpl.
	 */
	private String DFSUri;
	private String DFSName;

	/**
	 * Remote agent on udbc_port of the chosen server, through which every data and model request
	 * goes; close sets it to null, so a request after close fails with NullPointerException.
	 */
	private ULProcessor ulProcessorAgent;

	/**
	 * Remote agent on connection_port of the same server; it opens the session, receives the
	 * heartbeats and closes the session.
	 */
	private Connection connectionAgent;

	/**
	 * Returned by connectionAgent.open and sent with every remote call; close does not clear it.
	 */
	private UUID sessionId;

	/**
	 * Built last in init; getBlob uses it to open the contents of the blob descriptors the server
	 * returns.
	 */
	private BlobManager blobManager;

	/**
	 * Port of the ULProcessor agent, read from udms.AvroUDBCPort.
	 */
	private int udbc_port;

	/**
	 * Port of the connection agent, read from udms.AvroConnectionPort.
	 */
	private int connection_port;

	/**
	 * Message of the Exception thrown by importXML and addPlugin when the given path does not
	 * exist.
	 */
	public static final String FILE_NOT_EXIT = "File does not exist";

	/** 心跳间隔（毫秒） */
	private static final int FOR_LIVE = 10000;

	/**
	 * Loop condition of the heartbeat thread; close and a failed beat set it false, and the thread
	 * ends the next time it checks the flag.
	 */
	private boolean beatFlag = true;

	/**
	 * Leaves every field unset and isClosed true, so close does nothing and the request methods
	 * have no agent to call.
	 */
	public UDMSClient() {

	}

	/**
	 * udms客户端的构造方法
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @throws ZkConnectException
	 *             zookeeper连接异常
	 * @throws IOException
	 *             IO异常
	 * @throws RoleNotExistException
	 * @throws LoginException
	 */
	public UDMSClient(String username, String password)
			throws ZkConnectException, IOException, RoleNotExistException,
			LoginException {
		// Uses CLIENT_CONFIG as the properties file.
		this(username, password, CLIENT_CONFIG);
	}

	public UDMSClient(String username, String password, String configPath)
			throws ZkConnectException, IOException, RoleNotExistException,
			LoginException {
		// Must run first, because it fills the ZooKeeper, HBase, DFS and port settings that the
		// later steps read. If the file cannot be read the error is only logged, and parsing the
		// missing port values then throws NumberFormatException.
		getConfig(configPath);

		// Connected outside the try, so a failure here leaves nothing else to release.
		zk = ZkUtil.connect(ZookeeperString,
				Integer.parseInt(ZookeeperTimeout));
		try {
			init(username, password);
		} catch (Exception e) {
			// A failed open (no server, wrong password) closes what it built, so no ZooKeeper
			// session or transport is left running in the caller's program.
			isClosed = false;
			// isClosed starts true and init sets it false only at its very end, so it is forced
			// false just above; otherwise close would return without releasing anything.
			close();
			// The caught exception is rethrown unchanged; because e is never reassigned, Java lets
			// this catch of Exception pass on only the checked types that init declares.
			throw e;
		}

		// getServerIp here returns the server cached during init.
		log.info("udmsclient init complete! connect to " + getServerIp());
	}

	/**
	 * 估计是zookeeper连接后的一些初始化工作，添加了监听的方法
	 * 
	 * @param username
	 * @param password
	 * @throws IOException
	 * @throws RoleNotExistException
	 * @throws LoginException
	 */
	private void init(String username, String password) throws IOException,
			RoleNotExistException, LoginException {
		// Added before refreshServers, whose getChildren call asks for a watch, so that later
		// changes to the server list reach UDMSWatcher.
		zk.addDefaultWatcher(watcher);
		try {
			// A failed refresh is only logged, which leaves servers empty; getServerIp then reports
			// that no server is registered.
			refreshServers();
		} catch (KeeperException e) {
			log.error(e.getMessage());
		} catch (InterruptedException e) {
			log.error(e.getMessage());
		}

		// Picks the server through getServerIp and throws IOException if none is registered; the
		// ULProcessor agent created later reuses the same cached server.
		newConnectionAgent();
		// The session has to exist before the heartbeat thread starts, since each beat sends
		// sessionId.
		sessionId = connectionAgent.open(username, password);

		// Heartbeat sends one beat every FOR_LIVE ms (10 s). A transport failure (a RemoteException
		// from the agent) stops the loop and closes the whole client.
		Thread thread = new Thread() {
			@Override
			public void run() {
				while (beatFlag) {
					try {
						// The call runs on this thread, so a slow beat pushes the next one past
						// FOR_LIVE.
						connectionAgent.beat(sessionId);

					} catch (UndeclaredThrowableException | RemoteException e) {
						// Set before close so the loop ends even if close returns early; an
						// exception of any other type thrown by beat is not caught and ends the
						// thread without closing the client.
						beatFlag = false;
						// close is synchronized, so if another thread is already closing, this
						// call waits and then returns through the isClosed check.
						close();
					}
					try {
						Thread.sleep(FOR_LIVE);
					} catch (InterruptedException e) {
						// An interrupt is only logged, and the loop keeps running while beatFlag
						// is true.
						log.error(e.getMessage());
					}
				}
			}
		};
		// Daemon, so the heartbeat thread does not keep the JVM running once the program's other
		// threads have ended.
		thread.setDaemon(true);
		thread.start();

		// Created after the heartbeat has started; it needs only the cached server and udbc_port.
		newUlProcessorAgent();
		// Needs the HBase and DFS settings; the two HBase exceptions it declares are IOException
		// subclasses, which is how the throws clause of init covers them.
		newBlobManager();

		// Set last. If a step above throws, the constructor closes what was built and rethrows.
		isClosed = false;
	}

	@Override
	public synchronized void close() {
		// Makes any repeated call a no-op, whether it comes from the user, the heartbeat thread or
		// the failed constructor.
		if (isClosed) {
			return;
		}

		zk.removeDefaultWatcher(watcher);
		zk.close();

		// The null checks cover a close after a failed init, where the later agents may never have
		// been created.
		if (ulProcessorAgent != null) {
			ulProcessorAgent.close();
			ulProcessorAgent = null;
		}
		
		// Stops the heartbeat before the session is closed; a beat already under way may still
		// reach the server.
		beatFlag = false;
		
		if (connectionAgent != null) {
			// Ends the server session using the id from open.
			connectionAgent.close(sessionId);
			connectionAgent = null;
		}

		isClosed = true;

		// serverIp is not cleared, so the log names the server that was in use, or null if none
		// was chosen.
		log.info("disconnect udmsclient from " + serverIp);
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}


	/**
	 * Reads a Java properties file whose keys carry the udms. prefix, for example
	 * udms.ZookeeperString and udms.AvroUDBCPort.
	 */
	private void getConfig(String confPath) {
		Properties prop = new Properties();
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(confPath);
			prop.load(fis);
			// Closed here and again in finally; the finally call covers a load that throws.
			fis.close();
		} catch (IOException e) {
			log.error(e.getMessage());
			
		} finally {
			IOUtils.closeStream(fis);
		}
		ZookeeperString = prop.getProperty("udms.ZookeeperString");
		ZookeeperTimeout = prop.getProperty("udms.ZookeeperTimeout");
		HBaseQuorum = prop.getProperty("udms.HBaseQuorum");
		HBasePort = prop.getProperty("udms.HBasePort");
		DFSUri = prop.getProperty("udms.DFSUri");
		DFSName = prop.getProperty("udms.DFSName");
		connection_port = Integer.parseInt(prop
				.getProperty("udms.AvroConnectionPort"));
		udbc_port = Integer.parseInt(prop.getProperty("udms.AvroUDBCPort"));

		log.debug("ZooKeeper info: " + ZookeeperString + " "
				+ ZookeeperTimeout);
		log.debug("HBase info: " + HBaseQuorum + " " + HBasePort);
		log.debug("DFS info: " + DFSUri + " " + DFSName);
	}

	/**
	 * Synchronized with clearServers so that a clear cannot interleave with a rebuild; the list is
	 * emptied, then refilled from the current children of NODE_PATH.
	 */
	private synchronized void refreshServers() throws KeeperException,
			InterruptedException {
		if (!servers.isEmpty()) {
			servers.clear();
		}

		// The true flag asks for a new watch; ZooKeeper watches fire once, so each refresh arms
		// the notice for the next change.
		List<String> serverList = zk.getChildren(NODE_PATH, true);
		log.debug("Server List:");
		for (String server : serverList) {
			log.debug(server);
			servers.add(server);
		}
	}

	/**
	 * 随机选择服务节点
	 * 
	 * @return 返回服务节点的在服务节点列表中的位置
	 */
	private int selectServer() {
		// Math.random is in [0, 1), so the product truncates to an index from 0 to size-1; with
		// three servers, 0.7 gives 2.1 and so index 2. The only caller checks for an empty list
		// first.
		return (int) (Math.random() * servers.size());
	}

	/** 清除服务节点列表的内容 */
	private synchronized void clearServers() {
		log.info("Not connected to ZooKeeper, will clear list of servers.");
		servers.clear();
	}

	/**
	 * 继承自Watcher类 重写了process（） 用来控制刷新和清空服务节点的方法
	 * 
	 * @see Watcher
	 */
	private class UDMSWatcher implements Watcher {

		@Override
		public void process(WatchedEvent event) {
			// Any state other than SyncConnected, such as Disconnected or Expired, empties the
			// list; events that arrive while connected, including the child change the watch
			// reports, trigger a full refresh.
			if (event.getState() != Watcher.Event.KeeperState.SyncConnected) {
				clearServers();
			} else {
				try {
					refreshServers();
				} catch (KeeperException.ConnectionLossException e) {
					// Losing the connection during a refresh is handled like a disconnect.
					clearServers();
				} catch (InterruptedException e) {
					log.error(e.getMessage());
				} catch (Throwable t) {
					// Any other failure is logged and not rethrown; if getChildren failed after
					// the clear, the list stays empty.
					log.error("Error in ZooKeeper watcher.", t);
				}
			}
		}

	}

	@Override
	public Statement createStatement() {
		// A new StatementImpl for each call, built on this client.
		return new StatementImpl(this);
	}

	@Override
	public PreparedStatement prepareStatement(String preusql) {
		return null;
	}

	/**
	 * 获取当前使用的服务节点地址
	 * 
	 * @return 服务节点地址
	 * @throws IOException
	 *             无链接或者服务节点下线
	 */
	private String getServerIp() throws IOException {
		// The server is chosen once, at random, and then cached, so both agents and every later
		// call use the same one.
		if (serverIp == null) {
			if (servers.isEmpty())
				throw new IOException("no UDMS server registered under " + NODE_PATH);
			serverIp = servers.get(selectServer());
		}
		// Fails when the watcher has dropped the cached server from the list, or emptied the list
		// on a disconnect; no other server is chosen in its place.
		if (!servers.contains(serverIp)) {
			throw new IOException("server node has been shut down");
		}
		return serverIp;
	}

	/**
	 * Returns null after close.
	 */
	public ULProcessor getUlProcessor() {
		return ulProcessorAgent;
	}

	private void newBlobManager() throws MasterNotRunningException,
			ZooKeeperConnectionException {
		HBaseTableFactory tableFactory = new HBaseTableFactory(
				this.HBaseQuorum, this.HBasePort);
		blobManager = new BlobManagerImpl(this.DFSUri, this.DFSName,
				tableFactory);
	}

	private void newConnectionAgent() throws IOException {
		// Connects to the chosen server on connection_port; the ULProcessor agent uses the same
		// host on udbc_port.
		connectionAgent = new RemoteConnection(new InetSocketAddress(
				getServerIp(), connection_port));
	}

	private void newUlProcessorAgent() throws IOException {
		ulProcessorAgent = new RemoteULProcessor(new InetSocketAddress(
				getServerIp(), udbc_port));
	}

	public BlobManager getBlobManager() {
		return blobManager;
	}

	public UUID getSessionId() {
		return sessionId;
	}

	// blob属性接口
	public List<InputStream> getBlob(String cdsid, String featureName)
			throws Exception {
		// The server returns blob descriptors for that feature of the CDS, and each is opened
		// locally through blobManager, giving one stream per blob in the same order. The caller
		// must close the streams, and no blobs give an empty list.
		List<Blob> blobs = ulProcessorAgent.getBlob(sessionId, cdsid,
				featureName);
		List<InputStream> inputStreams = new ArrayList<InputStream>();
		for (Blob blob : blobs) {
			inputStreams.add(blobManager.getBlobInputStream(blob));
		}
		return inputStreams;
	}

	/**
	 * 列出系统中所有命名空间
	 * 
	 * @return 系统中所有命名空间名称列表
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 */
	public List<String> listNamespace() throws SessionExpiredException,
			SessionNotFoundException {
		// Like every request method below, it only forwards to the ULProcessor agent together with
		// this client's sessionId.
		return ulProcessorAgent.listNamespace(sessionId);
	}

	/**
	 * 列出某命名空间下的所有CTS
	 * 
	 * @param namespace
	 *            命名空间名
	 * @return CTS名称列表
	 * @throws NameSpaceNotFoundException
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 */
	public List<QName> listCTS(String namespace)
			throws NameSpaceNotFoundException, SessionExpiredException,
			SessionNotFoundException {
		return ulProcessorAgent.listCTS(sessionId, namespace);
	}

	/**
	 * 列出某命名空间下的所有FeatureType
	 * 
	 * @param namespace
	 *            命名空间名
	 * @return FeatureType名列表
	 * @throws NameSpaceNotFoundException
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 */
	public List<QName> listFeatureType(String namespace)
			throws NameSpaceNotFoundException, SessionExpiredException,
			SessionNotFoundException {
		return ulProcessorAgent.listFeatureType(sessionId, namespace);
	}

	/**
	 * 列出所有AnalysisDefinition
	 * 
	 * @return AnalysisDefinition列表
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 */
	public List<Definition> listAnalysisDefinition() throws TaskModelException,
			DefinitionException, SessionExpiredException,
			SessionNotFoundException {
		return ulProcessorAgent.listAnalysisDefinition(sessionId);
	}

	/**
	 * 列出所有IndexDefinition
	 * 
	 * @return IndexDefinition列表
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 */
	public List<Definition> listIndexDefinition() throws TaskModelException,
			DefinitionException, SessionExpiredException,
			SessionNotFoundException {
		return ulProcessorAgent.listIndexDefinition(sessionId);
	}

	/**
	 * 列出所有的analysis插件
	 * 
	 * @return analysis插件的名字列表
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 */
	public List<PluginInfo> listAnalysisPlugin() throws SessionExpiredException,
			SessionNotFoundException {
		return ulProcessorAgent.listAnalysisPlugin(sessionId);
	}

	/**
	 * 列出所有的index插件
	 * 
	 * @return index插件的名字列表
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public List<PluginInfo> listIndexPlugin() throws SessionExpiredException,
			SessionNotFoundException {
		return ulProcessorAgent.listIndexPlugin(sessionId);
	}

	/**
	 * 获取CTS
	 * 
	 * @param ctsName
	 *            名
	 * @return CTS
	 * @throws IOException
	 * @throws NotSetNameSpaceException
	 * @throws CTSNotFoundException
	 * @throws NameSpaceNotFoundException
	 * @throws NoPermissionException
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 */
	public CTS getCTS(QName ctsName) throws NameSpaceNotFoundException,
			CTSNotFoundException, NotSetNameSpaceException, IOException,
			SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		return ulProcessorAgent.getCTS(sessionId, ctsName);
	}

	/**
	 * 获取FeatureType
	 * 
	 * @param featuretype
	 *            名
	 * @return FeatureType
	 * @throws FeatureTypeNotFoundException
	 * @throws NameSpaceNotFoundException
	 * @throws NotSetNameSpaceException
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 */
	public FeatureType getFeatureType(QName featuretype)
			throws NameSpaceNotFoundException, FeatureTypeNotFoundException,
			NotSetNameSpaceException, SessionExpiredException,
			SessionNotFoundException {
		return ulProcessorAgent.getFeatureType(sessionId, featuretype);
	}

	/**
	 * 获取CDS
	 * 
	 * @param cdsid
	 *            真实ID
	 * @return CDS
	 * @throws IOException
	 * @throws IllegalFeatureValueException
	 * @throws CDSException
	 * @throws TypeException
	 * @throws CTSNotFoundException
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 * @throws NameSpaceNotFoundException
	 * @throws CDSLockedException
	 * @throws CDSNotFoundException
	 * @throws NoPermissionException
	 * 
	 */
	public CDS getCDS(String cdsid) throws CDSNotFoundException,
			CDSLockedException, NameSpaceNotFoundException,
			CTSNotFoundException, TypeException, CDSException,
			IllegalFeatureValueException, IOException, SessionExpiredException,
			SessionNotFoundException, NoPermissionException {
		return ulProcessorAgent.getCDS(sessionId, cdsid);
	}

	/**
	 * 开始事务
	 * 
	 * @throws SessionNotFoundException
	 * @throws TransactionException
	 * @throws TransactionIdAssignException
	 * @throws SessionExpiredException
	 */
	public void beginTransaction() throws TransactionIdAssignException,
			TransactionException, SessionExpiredException,
			SessionNotFoundException {
		// This client keeps no transaction state; begin, commit and rollback only pass sessionId
		// to the agent.
		ulProcessorAgent.beginTransaction(sessionId);
	}

	/**
	 * 提交事务
	 * 
	 * @throws NullTransactionException
	 * @throws SessionNotFoundException
	 * @throws TransactionCommitFailException
	 * @throws SessionExpiredException
	 */
	public void commit() throws TransactionCommitFailException,
			SessionExpiredException, SessionNotFoundException,
			NullTransactionException {
		ulProcessorAgent.commit(sessionId);
	}

	/**
	 * 回滚事务
	 * 
	 * @throws NullTransactionException
	 * @throws SessionNotFoundException
	 * @throws TransactionRollbackFailException
	 * @throws SessionExpiredException
	 */
	public void rollback() throws TransactionRollbackFailException,
			SessionExpiredException, SessionNotFoundException,
			NullTransactionException {
		ulProcessorAgent.rollback(sessionId);
	}

	/**
	 * 根据AnalysisDefinition的名字，获取此AnalysisDefinition
	 * 
	 * @param definitionName
	 *            要获取的AnalysisDefinition名
	 * @return 获取的AnalysisDefinition
	 * @throws IOException
	 * @throws DefinitionException
	 * @throws DefinitionNotFoundException
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 * @throws NoPermissionException
	 */
	public Definition getAnalysisDefinition(String definitionName)
			throws DefinitionNotFoundException, DefinitionException,
			IOException, SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		return ulProcessorAgent.getAnalysisDefinition(sessionId, definitionName);
	}

	/**
	 * 根据IndexDefinition的名字，获取此IndexDefinition
	 * 
	 * @param definitionName
	 *            要获取的IndexDefinition名
	 * @return 获取的IndexDefinition
	 * @throws IOException
	 * @throws DefinitionException
	 * @throws DefinitionNotFoundException
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 * @throws NoPermissionException
	 */
	public Definition getIndexDefinition(String definitionName)
			throws DefinitionNotFoundException, DefinitionException,
			IOException, SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		return ulProcessorAgent.getIndexDefinition(sessionId, definitionName);
	}

	/**
	 * 根据CTS的QName获取其上的所有IndexDefinition&AnalysisDefinition
	 * 
	 * @param ctsName
	 *            CTS
	 * @return DefinitionID（String）列表
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 * @throws IOException
	 * @throws NoPermissionException
	 */
	public List<String> getCTSDefinition(QName ctsName) throws IOException,
			SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		return ulProcessorAgent.getCTSDefinition(sessionId, ctsName);
	}

	/**
	 * 根据definitionID获取某一个definition的执行状态
	 * 
	 * @param definitionId
	 *            definitionID
	 * @return definition的执行状态
	 * @throws DefinitionNotFoundException
	 * @throws IOException
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 * @throws NoPermissionException
	 */
	public String getDefinitionState(String definitionId)
			throws DefinitionNotFoundException, IOException,
			SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		return ulProcessorAgent.getDefinitionState(sessionId, definitionId);
	}

	/**
	 * 根据插件名字获取索引插件
	 * 
	 * @param pluginName
	 *            插件名字
	 * @return 索引插件的info
	 * @throws PluginPoolException
	 * @throws IOException
	 * @throws NoPermissionException
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 */
	public PluginInfo getIndexPluginInfo(String pluginName)
			throws PluginPoolException, IOException,
			SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		return ulProcessorAgent.getIndexPluginInfo(sessionId, pluginName);
	}

	/**
	 * 根据插件名字获取分析插件
	 * 
	 * @param pluginName
	 *            插件名字
	 * @return 分析插件的info
	 * @throws PluginPoolException
	 * @throws IOException
	 * @throws NoPermissionException
	 * @throws SessionNotFoundException
	 * @throws SessionExpiredException
	 */
	public PluginInfo getAnalysisPluginInfo(String pluginName)
			throws PluginPoolException, IOException,
			SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		return ulProcessorAgent.getAnalysisPluginInfo(sessionId, pluginName);
	}

	public int importXML(String pathname) throws Exception {
		File file = new File(pathname);
		// A missing path fails before any stream is opened.
		if (!file.exists()) {
			throw new Exception(FILE_NOT_EXIT);
		}
		List<InputStream> inputStreams = new ArrayList<InputStream>();
		List<String> path = new ArrayList<String>();
		Map<String, InputStream> inputstreamMap = new HashMap<String, InputStream>();
		try {
			// Only the direct files of a directory are taken, in listFiles order; it does not
			// recurse.
			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					if (f.isDirectory()) {
						continue;
					}
					inputStreams.add(new FileInputStream(f));
					path.add(f.getAbsolutePath());
				}
			} else {
				inputStreams.add(new FileInputStream(file));
				path.add(file.getAbsolutePath());
			}
			// Each file is parsed only to find its tag. Parsing uses up the stream, which is why
			// the file is opened a second time below for the upload.
			for (int i = 0; i < inputStreams.size(); i++) {

				SAXReader reader = new SAXReader();
				// 不解析外部实体
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				Document document = reader.read(inputStreams.get(i));
				Element root = document.getRootElement();

				// The root name is lowercased, so <CTS> and <cts> give the same tag.
				String name = root.getName().toLowerCase();
				String tag = name;
				// For a definition file the tag becomes the name of its last child element,
				// because the loop overwrites tag for each child; for example, root <Definition>
				// with children <name> and <Analysis> gives analysis.
				if (name.equals("definition")) {
					Iterator elements = root.elementIterator();
					while (elements.hasNext()) {
						Element element = (Element) elements.next();
						tag = element.getName().toLowerCase();
					}

				}
				// The index suffix keeps keys unique when files share a tag; for example, two CTS
				// files at positions 0 and 1 become cts0 and cts1. A fresh stream on the same path
				// is stored for the upload.
				inputstreamMap.put(tag + i, new FileInputStream(new File(path
						.get(i))));
			}

			// All files are sent in one call; if any file failed to parse above, nothing is sent.
			ulProcessorAgent.importXML(this.sessionId, inputstreamMap);
			// Counts the files sent; an empty directory sends an empty map and returns 0.
			return inputStreams.size();
		} finally {
			// Both the parse streams and the upload streams are closed, also when parsing or the
			// import throws.
			for (InputStream in : inputStreams) {
				IOUtils.closeStream(in);
			}
			for (InputStream in : inputstreamMap.values()) {
				IOUtils.closeStream(in);
			}
		}
	}

	public int exportXML(String filePath, String namespace) throws ParseException, Exception{
		// One remote call returns the namespace's CTSs, feature types and definitions; the rest of
		// the method writes them as XML files under filePath.
		UDBCModelDefinition udbcModelDefinition=ulProcessorAgent.exportXML(sessionId, namespace);
		NameSpaceConverter.xmlFromNameSpace(FileNameUtil.joinFile(filePath, "NameSpace.xml"), namespace, udbcModelDefinition.ctss, udbcModelDefinition.featureTypes);
		CTSImpl.getXMLFromCTS(udbcModelDefinition.ctss,FileNameUtil.joinFile(filePath, "CTS.xml"));
		FeatureTypeImpl.getXMLFromFeatureType(udbcModelDefinition.featureTypes,FileNameUtil.joinFile(filePath, "Featuretype.xml"));
		// Each definition goes to its own file, named by its definition ID plus .xml; any
		// definition that is not an AnalysisDefinition is cast to IndexDefinition.
		for(Definition definition:udbcModelDefinition.definitions)
		{
			if(definition instanceof AnalysisDefinition)
			{
				DefinitionConverter.toXml((AnalysisDefinition) definition,FileNameUtil.joinFile(filePath, definition.getDefinitionID()+".xml"));
			}
			else
			{
				DefinitionConverter.toXml((IndexDefinition) definition,FileNameUtil.joinFile(filePath, definition.getDefinitionID()+".xml"));
			}
		}	
		// Returns 1 whenever no step throws.
		return 1;
	}

	/**
	 * 添加插件
	 * 
	 * @param pluginType
	 *            插件的注册类型(Index、Analysis 或者 Search)
	 * @param zipName
	 *            插件Zip文件路径
	 * @return 添加成功则返回1
	 * @throws Exception
	 */
	public int addPlugin(String pluginType, String zipName) throws Exception {
		File file = new File(zipName);
		if (!file.exists()) {
			throw new Exception(FILE_NOT_EXIT);
		}
		if (!FileNameUtil.isZipFile(file)) {
			throw new Exception("File format is not zip");
		}
		ZipFile zipFile = new ZipFile(file);
		try {
			Enumeration enumeration = zipFile.entries();
			int countxml = 0;
			int countjar = 0;
			PluginInfo info;

			// The type match ignores case, so Index, INDEX and index all select IndexerInfo.
			pluginType = pluginType.toLowerCase();
			if (pluginType.equals("analysis"))
				info = new AnalyzerInfo();
			else if (pluginType.equals("index"))
				info = new IndexerInfo();
			else if (pluginType.equals("search"))
				info = new SearcherInfo();
			else
				throw new Exception("Wrong plugin type");

			// Stays empty unless a jar entry is read, and is sent only after the count check
			// below.
			byte[] buffer = new byte[0];
			while (enumeration.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
				if (!zipEntry.isDirectory()) {
					String name = zipEntry.getName();
					// The extension is the text after the last dot, compared with case:
					// lib/plugin.jar gives jar, a.tar.gz gives gz and is ignored, and a name with
					// no dot gives the empty string.
					String[] token = name.split("\\.");
					String type = "";
					if (token.length > 1)
						type = token[token.length - 1];
					if (type.equals("xml")) {
						// A second xml entry fails at once rather than after the scan, so the
						// first descriptor is never overwritten.
						if (++countxml == 2)
							throw new Exception(
									"There are more than one xml files in the zip");
						InputStream in = zipFile.getInputStream(zipEntry);
						// The descriptor fills the info object of the type chosen above.
						info.fromXml(in);
						in.close();
					} else if (type.equals("jar")) {
						if (++countjar == 2)
							throw new Exception(
									"There are more than one jar files in the zip");
						InputStream in = zipFile.getInputStream(zipEntry);
						// The buffer is sized from the entry's recorded uncompressed size, and the
						// loop reads until the buffer is full or the stream ends.
						buffer = new byte[(int) zipEntry.getSize()];
						int off = 0;
						int len = 0;
						while (off < buffer.length
								&& (len = in.read(buffer, off, in.available())) >= 0) {
							off += len;
						}
						in.close();
					}
				}
			}
			// Exactly one descriptor and one jar are required; for example, a zip holding only a
			// jar ends with countxml at 0 and fails.
			if (countxml == 1 && countjar == 1) {
				// Closed before the remote call, so the file is not held open during the upload;
				// the close in finally runs again afterwards.
				zipFile.close();
				ulProcessorAgent.addPlugin(sessionId, info, buffer);
				return 1;
			} else
				throw new Exception("Can not find XML/JAR file");
		} finally {
			zipFile.close();
		}
		
	}

	public Map<String, CollectionCounter> getTaskCounter(QName ctsName) throws IOException, SessionExpiredException, SessionNotFoundException {
		// Forwards to the agent with sessionId, like the other request methods.
		return ulProcessorAgent.getTaskCounter(sessionId, ctsName);
	}

}
