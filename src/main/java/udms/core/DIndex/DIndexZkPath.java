package udms.core.DIndex;

/**
 * ZooKeeper paths are built from RootPath. For example, MasterQueuePath is
 * "/udms/dindex/work/maste_queue", and NodeMetadataPath is "/udms/dindex/nodes/metadata". Changing
 * RootPath moves all of them.
 */
public class DIndexZkPath {

	//Root
	public static final String RootPath="/udms/dindex";
	
	//Root master for this DIndex cluster
	public static final String MasterPath=RootPath+"/master";
	
	//Version 
	public static final String VerstionPath=RootPath+"/version";
	
	//Persistence of index metadata
	public static final String IndexMetadataPath=RootPath+"/index_metadata";
	
	// Strategys are used to map the shards to nodes for query and index
	
	public static final String Node2ShardForSearch=RootPath+"/search/node2shards";
	public static final String Shard2NodeForSearch=RootPath+"/search/shard2nodes";
	
	public static final String Node2ShardForIndex=RootPath+"/index/node2shards";
	public static final String Shard2NodeForIndex=RootPath+"/index/shard2nodes";
	
	/**
	 * Sits beside the index shard maps under /udms/dindex/index, not under NodePath.
	 */
	public static final String IndexNodePath=RootPath+"/index/live_nodes";
	//Nodes in this dindex cluster
	public static final String NodePath=RootPath+"/nodes";
	
	//Node info
	public static final String NodeMetadataPath=NodePath+"/metadata";
	
	//Node metrics
	public static final String NodeMetricsPath=NodePath+"/metrics";
	
	//Node survive
	public static final String LivedNodePath=NodePath+"/live";
	
	
	//Work
	public static final String WorkPath=RootPath+"/work";
	
	//Queue used for store work received by master
	public static final String MasterQueuePath=WorkPath+"/maste_queue";
	
	//relative to master queue,each lived node should have a work queue 
	public static final String NodeQueuePath=WorkPath+"/node_queues";
	
	//flags
	public static final String FlagPath=WorkPath+"/flags";
	
	public static final String SUBSCRIPTION_PATH=DIndexZkPath.RootPath
			+"/subscription";
	
	/**
	 * A name prefix with no leading slash, unlike the paths above.
	 */
	public static final String SUBSCPRITION_PRE="subscription_";
	
	/**
	 * HDFS_PRE and IndexWriterRootPath are not derived from RootPath. The second is a drive-letter
	 * filesystem path, not a ZooKeeper node.
	 */
	public static final String HDFS_PRE="/DIndex";
	
	public static final String IndexWriterRootPath="D:/DIndexTest";
	
	/**
	 * These repeat the root as literal text, so they stay under /udms/dindex if RootPath changes.
	 */
	public static final String TD_DIR="/udms/dindex/definition";
	
	public static final String PLUGIN_DIR="/udms/dindex/plugins";
}
