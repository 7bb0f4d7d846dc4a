/*
 * Runs a long-lived local scenario for one index. It clears this class's shard directories on
 * disk, starts two DIndexNode servers on consecutive ports, registers the last two of the twelve
 * month-named shards in ZooKeeper as ephemeral children named by those nodes' host:port, then
 * sleeps for a day so everything stays up. The ZooKeeper client, HBase log table, HDFS file system
 * and index definition are built once in the static initializer and shared by the test.
 */
package udms.core.DIndex.index;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.log4j.Logger;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.DIndex.MockTaskModel;
import udms.core.DIndex.ThreadSleep;
import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.node.DIndexNode;
import udms.core.DIndex.node.TestDIndexNode;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.util.ConfigurationFactory;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.DIndex.util.FileUtil;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.utils.HBaseTableFactory;

/**
 * Starts IndexNodes locally and registers shards for them in ZooKeeper.
 * 
 *
 */
public class TestDIndexNode_6 {
	
	
	private static Logger logger = Logger.getLogger(TestDIndexNode.class);
	
	
	private static String[] indexNames = {"Index_1"};
	
	/**
	 * Twelve shard names. This class handles only the last two: indices 10 and 11, from 5*12/6 up
	 * to 12.
	 */
	private static String[] shardNames = {"January","Feburary","March","April","May","June","July","August","Setember","October","November","December"};
	
	private static String hdfsRoot = "/DIndex";
	
	/**
	 * Base port. Node i listens on port+i, so the two started nodes use 36666 and 36667.
	 */
	private static int port = 36666;
	
	/**
	 * Local shard directories are laid out as indexRoot/Index_1/<shardName>.
	 */
	private static String indexRoot = "D:\\DIndex\\DIndexTest\\";
	
	private static DIndexNode node;
	
	private static ZkClient zkClient;
	
	private static DIndexConfiguration dconf;
	
	private static InteractionProtocol protocol;
	
	private static TaskModel tmodel;
	
	private static DIndexDefinition def;
	
	private static HBaseTableFactory tableFactory;
	
	private static HTableInterface dIndexLogTable;
	
	private static String dIndexTableName = "DIndexLog";
	
	private static final int NODE_NUM = 6;
	
	private static FileSystem fs;
	
	
	
	static{

		// If any HBase or HDFS setup step below throws IOException, the stack trace is printed and
		// the affected fields stay null. The test then fails later rather than here.
		zkClient = new ZkClient(MockConf.ZK_IP+":"+MockConf.ZK_PORT);
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		tmodel = new MockTaskModel();
		// The log table descriptor carries two families, DIndexLogFamily and ShardFamily, before
		// the factory is asked for the table.
		HTableDescriptor dlTableDescriptor = new HTableDescriptor(dIndexTableName.getBytes());
		dlTableDescriptor.addFamily(new HColumnDescriptor("DIndexLogFamily"));               
		dlTableDescriptor.addFamily(new HColumnDescriptor("ShardFamily"));   
		try {
			tableFactory = new HBaseTableFactory(MockConf.ZK_IP, MockConf.ZK_PORT);
			dIndexLogTable = tableFactory.getTable(dlTableDescriptor);
			fs = FileSystem.get(ConfigurationFactory.getConf());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			// Loads the definition of Index_1 from the mock task model. If the lookup fails, def
			// stays null.
			def = (DIndexDefinition) tmodel.getDefinition(indexNames[0]);
		} catch (DefinitionNotFoundException e1) {
			e1.printStackTrace();
		} catch (DefinitionException e1) {
			e1.printStackTrace();
		}
		
	}
	
	
	
	/**
	 * clean the local index directory
	 * start IndexNodes
	 * register shards for them in ZooKeeper
	 * @throws InterruptedException 
	 * @throws UnknownHostException 
	 */
	@Test
	public void test2() throws InterruptedException, UnknownHostException{
		// Removes index files left by earlier runs in this class's own shards only, since every
		// TestDIndexNode_n class shares the local index root.
		for(int i=  5*shardNames.length/6; i<shardNames.length;i++)
			FileUtil.deleteDirectory(new File(indexRoot+"/"+indexNames[0]+"/"+shardNames[i]));
		protocol = new InteractionProtocol(zkClient, dconf);
		// The array is sized 12/3 = 4, but only the first two slots are filled below.
		DIndexNode[] nodes = new DIndexNode[shardNames.length/3];
		File indexFile = new File(indexRoot+"/"+indexNames[0]);
		if(!indexFile.exists()){
			indexFile.mkdirs();
		}
		
		/*
		 * We first start 1/6 nodes by default.
		 */
		List<String> ips = new ArrayList<String>();
		// shardNames.length/6 = 2, so exactly two nodes are started.
		for(int i=0; i<shardNames.length/6; i++){
			try {
				logger.info(def.getInputFeatures());
				nodes[i] = new DIndexNode(port+i, zkClient, def, hdfsRoot+"/"+indexNames[0], indexFile, 
						protocol, dIndexLogTable, indexNames[0]);
				// This host:port string becomes the ZooKeeper child name under each shard path.
				// Index i in ips matches node i.
				String ip = InetAddress.getLocalHost().getHostAddress()+":"+(port+i);
				ips.add(ip);
				nodes[i].start();
			} catch (IOException e) {
				// A node that cannot start aborts the test instead of leaving a null slot that
				// nodes[0] or ips would hit later.
				throw new IllegalStateException("Node on port "+(port+i)+" could not be started", e);
			}
		}
		
		/*
		 * Here we simulate that other nodes register shard to ZooKeeper.
		 */
		Random random = new Random(47);
		// Covers i = 10 and 11, the same shards whose directories were deleted above.
		for(int i=  5*shardNames.length/6; i<shardNames.length;i++){
			String shardPath = "/udms/dindex/index/shard2nodes/"+indexNames[0]+"/"+shardNames[i];
			// Alternates between the two nodes. Shard 10 (November) goes to ips[0] on port 36666,
			// and shard 11 (December) goes to ips[1] on port 36667.
			String ip = ips.get(i%2);
			logger.debug("create path : "+shardPath+"/"+ip);
			// Ephemeral nodes live only as long as this zkClient session, so the registrations
			// vanish when the JVM exits.
			zkClient.createEphemeral(shardPath+"/"+ip);
			// Waits 500 ms after each registration before nodes[0] prints its view of the
			// structure.
			Thread.sleep(500);
			nodes[0].printStructure();
		}
		
		// Keeps the test and its ZooKeeper session alive for 24 hours, so the started nodes keep
		// serving and the ephemeral registrations persist.
		ThreadSleep.sleep(24, ThreadSleep.TimeType.HOUR);
		
	
	}
	
	


}
