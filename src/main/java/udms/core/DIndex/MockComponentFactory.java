/*
 * A process-wide registry of shared components, built once in the static initializer when the
 * class first loads. It holds a ZooKeeper connection, an HDFS FileSystem, an HBase log table, a
 * ZkClient, the DIndex configuration, an InteractionProtocol and a MockTaskModel. The getters hand
 * the same instances to every caller. An IOException in the first block is only logged, so the
 * fields that block had not yet set stay null.
 */
package udms.core.DIndex;

import java.io.File;
import java.io.IOException;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.log4j.Logger;

import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.util.ConfigurationFactory;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class MockComponentFactory {

	private static Logger logger = Logger.getLogger(MockComponentFactory.class);
	
	private static ZooKeeperItf zk;

	private static ZkClient zkClient;
	
	private static InteractionProtocol protocol;
	
	private static DIndexConfiguration dconf;
	
	private static FileSystem fs;
	
	private static MockTaskModel tmodel;
	
	// HTable to record data insert logs
	private static HBaseTableFactory tableFactory;
	/**
	 * Null if any earlier step in the try block threw.
	 */
	private static HTableInterface dIndexLogTable;
	private static String dIndexTableName = "DIndexLog";
	
	static{
		try{
			zk=new ZooKeeperImpl(MockConf.ZK_IP+":"+MockConf.ZK_PORT,30000);
			//init hdfs
			fs=FileSystem.get(ConfigurationFactory.getConf());
			
			//create hbase table
			tableFactory = new HBaseTableFactory("172.20.1.1","2181");
			logger.debug("tableFactory initialized.");
			// Describes the "DIndexLog" table with two column families, which is handed to the
			// factory to obtain the table.
			HTableDescriptor dlTableDescriptor = new HTableDescriptor(dIndexTableName.getBytes());
			dlTableDescriptor.addFamily(new HColumnDescriptor("DIndexLogFamily"));
			dlTableDescriptor.addFamily(new HColumnDescriptor("ShardFamily"));
			dIndexLogTable = tableFactory.getTable(dlTableDescriptor);
		}
		catch(IOException e){
			// This catch covers the ZooKeeper, FileSystem and HBase steps alike; the exception
			// object itself is not logged.
			logger.error("Initial zookeeper failed");
		}
		// These steps run whether or not the try block succeeded.
		zkClient=new ZkClient(MockConf.ZK_IP+":"+MockConf.ZK_PORT);
		dconf=new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		// Needs zkClient and dconf, so it must come after both.
		protocol=new InteractionProtocol(zkClient,dconf);
		tmodel=new MockTaskModel();
	}
	
	public static MockTaskModel getTaskModel(){
		return tmodel;
	}
	
	/**
	 * Replaces the shared model for every later getTaskModel caller in the process.
	 */
	public static void setTaskModel(MockTaskModel mtm){
		tmodel=mtm;
	}
	
	public static DIndexConfiguration getDIndexConf(){
		return dconf;
	}
	
	/**
	 * Get HBase table.
	 */
	public static HTableInterface getHTableInterface(){
		return dIndexLogTable;
	}
	
	public static InteractionProtocol getProtocol(){
		return protocol;
	}
	
	public static ZkClient getZkClient(){
		return zkClient;
	}
	
	public static ZooKeeperItf getZK(){
		return zk;
	}
	
	public static FileSystem getFileSystem(){
		return fs;
	}
}
