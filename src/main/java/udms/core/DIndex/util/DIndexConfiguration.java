/*
 * Loads DIndex settings from a Java properties file, turns them into typed values and builds
 * ZooKeeper paths from them. The no-argument constructor finds the classpath resource, and the
 * String and File constructors read a given file. Every getter reads the same Properties object,
 * so a setter called before a component reads a value changes what that component sees. A
 * ZooKeeper path is built from the configured root, the part a DIndexPath keeps after
 * DIndexZkPath's root, and any extra names.
 */
package udms.core.DIndex.util;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import udms.core.DIndex.DIndexZkPath;
import udms.core.DIndex.node.IContentServer;

/**
 * DIndex settings read from a property file (udms/core/DIndex/conf/DIndex.properties on the
 * classpath by default), and the ZooKeeper paths built from the configured root.
 */
public class DIndexConfiguration {

	/**
	 * The ZooKeeper folders of DIndex, defined by DIndexZkPath below its root; getZkPath moves
	 * them below the configured root.
	 */
	public enum DIndexPath {
		/**
		 * Each constant takes its full default path from DIndexZkPath, and DefaultNameSpaceImpl
		 * creates the folders in this declaration order.
		 */
		MASTER(DIndexZkPath.MasterPath),
		VERSION(DIndexZkPath.VerstionPath),
		INDICES_METADATA(DIndexZkPath.IndexMetadataPath),
		SHARD_TO_NODES_FOR_SEARCH(DIndexZkPath.Shard2NodeForSearch),
		NODE_TO_SHARDS_FOR_SEARCH(DIndexZkPath.Node2ShardForSearch),
		SHARD_TO_NODES_FOR_INDEX(DIndexZkPath.Shard2NodeForIndex),
		NODE_TO_SHARDS_FOR_INDEX(DIndexZkPath.Node2ShardForIndex),
		INDEX_NODES(DIndexZkPath.IndexNodePath),
		NODE_METADATA(DIndexZkPath.NodeMetadataPath),
		NODE_METRICS(DIndexZkPath.NodeMetricsPath),
		NODES_LIVE(DIndexZkPath.LivedNodePath),
		MASTER_QUEUE(DIndexZkPath.MasterQueuePath),
		FLAGS(DIndexZkPath.FlagPath),
		SUBSCRIPTION(DIndexZkPath.SUBSCRIPTION_PATH);

		private final String _relativePath;

		private DIndexPath(String path) {
			// Cuts the length of DIndexZkPath.RootPath off the front without checking that the
			// path starts with it, so each constant passed in must begin with that root.
			_relativePath = path.substring(DIndexZkPath.RootPath.length());
		}
	}

	public static final String ZK_SERVERS = "dindex.zk.servers";
	public static final String ZK_TIMEOUT = "dindex.zk.timeout";
	public static final String ZK_TICK_TIME = "dindex.zk.ticktime";
	public static final String ZK_INIT_LIMIT = "dindex.zk.initlimit";
	public static final String ZK_SYNC_LIMIT = "dindex.zk.synclimit";
	public static final String ZK_DATA_DIR = "dindex.zk.datadir";
	public static final String ZK_DATA_LOG_DIR = "dindex.zk.datalogdir";
	public static final String ZK_ROOT_PATH = "dindex.zk.rootpath";
	public static final String START_PORT = "dindex.node.startport";
	public static final String SHARD_FOLDER = "dindex.node.shardfolder";
	public static final String SHARD_DEPLOY_THROTTLE = "dindex.node.deploythrottle";
	public static final String MONITOR_CLASS = "dindex.node.monitorclass";
	public static final String SERVER_CLASS = "dindex.node.serverclass";
	public static final String RPC_HANDLER_COUNT = "dindex.node.rpchandlers";
	public static final String DEPLOY_POLICY = "dindex.master.deploypolicy";

	private final Properties _properties;
	private final String _resourcePath;

	/**
	 * Reads udms/core/DIndex/conf/DIndex.properties from the classpath.
	 */
	public DIndexConfiguration() {
		this(DIndexConfiguration.class.getResource("/udms/core/DIndex/conf/DIndex.properties"));
	}

	/**
	 * A resource inside a jar is no file, so it is read from its URL.
	 */
	private DIndexConfiguration(URL url) {
		// A classpath resource outside a jar has the file protocol and is read as a file, so
		// getResourcePath gives its absolute path; for any other URL the URL text is kept instead.
		if ("file".equals(url.getProtocol())) {
			File file = new File(URI.create(url.toString()));
			_properties = PropertyUtil.loadProperties(file);
			_resourcePath = file.getAbsolutePath();
		} else {
			_properties = PropertyUtil.loadProperties(url);
			_resourcePath = url.toString();
		}
	}

	public DIndexConfiguration(String path) {
		this(new File(path));
	}

	public DIndexConfiguration(File file) {
		_properties = PropertyUtil.loadProperties(file);
		_resourcePath = file.getAbsolutePath();
	}

	/**
	 * Stores the number as decimal text, which getInt later parses back; the int setters widen
	 * their values to long here.
	 */
	public void setProperty(String key, long value) {
		_properties.setProperty(key, String.valueOf(value));
	}

	public boolean containsProperty(String key) {
		return _properties.containsKey(key);
	}

	private int getInt(String key) {
		// Trims before parsing, so " 3000 " reads as 3000; a missing key makes trim throw
		// NullPointerException, and text that is not a number throws NumberFormatException.
		return Integer.parseInt(_properties.getProperty(key).trim());
	}

	public String getResourcePath() {
		return _resourcePath;
	}

	public String getZKServers() {
		return _properties.getProperty(ZK_SERVERS);
	}

	public void setZKServers(String servers) {
		_properties.setProperty(ZK_SERVERS, servers);
	}

	public int getZKTimeOut() {
		return getInt(ZK_TIMEOUT);
	}

	public int getZKTickTime() {
		return getInt(ZK_TICK_TIME);
	}

	public int getZKInitLimit() {
		return getInt(ZK_INIT_LIMIT);
	}

	public int getZKSyncLimit() {
		return getInt(ZK_SYNC_LIMIT);
	}

	public String getZKDataDir() {
		return _properties.getProperty(ZK_DATA_DIR);
	}

	public String getZKDataLogDir() {
		return _properties.getProperty(ZK_DATA_LOG_DIR);
	}

	public String getZkRootPath() {
		return _properties.getProperty(ZK_ROOT_PATH);
	}

	public void setZKRootPath(String rootPath) {
		// Adds a missing leading slash, so "udms" is stored as "/udms"; getZkPath needs this
		// because buildPath never puts a separator in front.
		_properties.setProperty(ZK_ROOT_PATH, rootPath.startsWith("/") ? rootPath : "/" + rootPath);
	}

	/**
	 * The path of the folder below the root, with the given names appended: MASTER with "aaa" and
	 * "bbb" gives "/udms/dindex/master/aaa/bbb".
	 */
	public String getZkPath(DIndexPath path, String... names) {
		// Root and relative part are concatenated with no separator, because the relative part
		// carries the text that followed the root in DIndexZkPath.
		String zkPath = getZkRootPath() + path._relativePath;
		// The extra names are joined with '/' first and then appended after one more '/': names
		// "a" and "b" give root + relative + "/a/b".
		return names.length == 0 ? zkPath : buildZkPath(zkPath, buildZkPath(names));
	}

	/**
	 * The queue of a node: "abc" gives "/udms/dindex/work/abc_queue".
	 */
	public String getZKNodeQueuePath(String nodeName) {
		// The queue sits under a fixed "work" folder of the root, which is no DIndexPath, so
		// DefaultNameSpaceImpl does not create it.
		return buildZkPath(getZkRootPath(), "work", nodeName + "_queue");
	}

	public static String getZKName(String path) {
		// "/a/b/c" gives "c"; a path with no '/' gives itself, because lastIndexOf returns -1 and
		// the substring starts at 0.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getZkParent(String path) {
		// "/a/b" gives "/a" and "/a" gives the empty string; a path with no '/' throws
		// StringIndexOutOfBoundsException.
		return path.substring(0, path.lastIndexOf('/'));
	}

	public static String buildZkPath(String... names) {
		return buildPath('/', names);
	}

	public static String buildPath(char separator, String... names) {
		// The separator goes only between names and never in front: ('/', "a", "b") gives "a/b",
		// and no names give the empty string.
		StringBuilder path = new StringBuilder();
		for (String name : names) {
			if (path.length() > 0) {
				path.append(separator);
			}
			path.append(name);
		}
		return path.toString();
	}

	public int getStartPort() {
		return getInt(START_PORT);
	}

	/**
	 * A negative port is ignored.
	 */
	public void setStartPort(int port) {
		if (port >= 0) {
			setProperty(START_PORT, port);
		}
	}

	public File getShardFolder() {
		// A missing SHARD_FOLDER key passes null to File, which throws NullPointerException.
		return new File(_properties.getProperty(SHARD_FOLDER));
	}

	public void setShardFolder(String folder) {
		_properties.setProperty(SHARD_FOLDER, folder);
	}

	public int getShardDeployThrottle() {
		return getInt(SHARD_DEPLOY_THROTTLE);
	}

	public void setShardDeployThrottle(int throttle) {
		setProperty(SHARD_DEPLOY_THROTTLE, throttle);
	}

	public String getMonitorClass() {
		return _properties.getProperty(MONITOR_CLASS);
	}

	public String getServerClassName() {
		return _properties.getProperty(SERVER_CLASS);
	}

	public Class<IContentServer> getServerClass() {
		// Throws RuntimeException when the class cannot be loaded, and IllegalStateException when
		// it does not implement IContentServer.
		return ClassUtil.forName(getServerClassName(), IContentServer.class);
	}

	public int getRpcHandlerCount() {
		return getInt(RPC_HANDLER_COUNT);
	}

	public void setRpcHandlerCount(int count) {
		setProperty(RPC_HANDLER_COUNT, count);
	}

	public String getDeployPolicy() {
		return _properties.getProperty(DEPLOY_POLICY);
	}
}
