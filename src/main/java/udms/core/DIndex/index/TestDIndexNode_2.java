/*
 * Starts two index nodes on this host for the definition of "Index_1", assigns them the shards
 * "March" and "April" through ZooKeeper, and then sleeps for a day so the nodes keep running. The
 * static initializer connects to ZooKeeper and HBase and loads the index definition. test2 then
 * builds one shared protocol object, starts the nodes on ports 32222 and 32223, and registers each
 * shard under the address of one node.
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

public class TestDIndexNode_2
{
	private static Logger logger = Logger.getLogger(TestDIndexNode.class); 
	
	private static String indexNames[] = {"Index_1"};
	/**
	 * With NODE_NUM set to 6, each TestDIndexNode_n class takes a slice of 12 / 6 = 2 consecutive
	 * names. These names are used as directory and ZooKeeper path segments exactly as spelled.
	 */
	private static String shardNames[] = {
		"January",
		"Feburary",
		"March",
		"April",
		"May",
		"June",
		"July",
		"August",
		"Setember",
		"October",
		"November",
		"December"
	};
	private static String hdfsRoot = "/DIndex";
	private static int port = 32222;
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
	/**
	 * Exceptions here are only printed. A failed connection or lookup therefore leaves its field
	 * null, and the failure shows up in test2 instead of when the class loads.
	 */
	static
	{
		zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		tmodel = new MockTaskModel();
		
		HTableDescriptor dlTableDescriptor = new HTableDescriptor(dIndexTableName.getBytes());
        dlTableDescriptor.addFamily(new HColumnDescriptor("DIndexLogFamily"));
        dlTableDescriptor.addFamily(new HColumnDescriptor("ShardFamily"));
        
        try 
        {
        	tableFactory = new HBaseTableFactory(MockConf.ZK_IP, MockConf.ZK_PORT);
			dIndexLogTable = tableFactory.getTable(dlTableDescriptor);
			fs = FileSystem.get(ConfigurationFactory.getConf());
		} 
        catch (IOException e) 
        {
			e.printStackTrace();
		}
		try
		{
			
			def = (DIndexDefinition)tmodel.getDefinition(indexNames[0]);
		} catch (DefinitionNotFoundException e)
		{
			e.printStackTrace();
		} catch (DefinitionException e)
		{
			e.printStackTrace();
		}
	}
	
	@Test
	public void test2() throws InterruptedException, UnknownHostException
	{
		// Clears only this class's own shards in the local index root that every
		// TestDIndexNode_n class shares, so the nodes of the others keep their files.
		for(int i = 1 * shardNames.length/NODE_NUM; i < 2 * shardNames.length/NODE_NUM; i++)
			FileUtil.deleteDirectory(new File(indexRoot + "/" + indexNames[0] + "/" + shardNames[i]));
		protocol = new InteractionProtocol(zkClient, dconf);
		DIndexNode nodes[] = new DIndexNode[shardNames.length/NODE_NUM];
		File indexFile = new File(indexRoot + "/" + indexNames[0]);
		if(!indexFile.exists())
		{
			indexFile.mkdirs();
		}
		// Addresses are kept in node order. The i%2 lookup below assumes entries 0 and 1 match
		// nodes[0] and nodes[1], which holds only when both constructors succeed.
		List<String> ips = new ArrayList<String>();
		
		for(int i = 0; i < shardNames.length/NODE_NUM; i++)
		{
			try
			{
				logger.info(def.getInputFeatures());
				nodes[i] = new DIndexNode(port + i, zkClient, def, hdfsRoot + "/" + indexNames[0], indexFile, protocol, dIndexLogTable, indexNames[0]);
				String ip = InetAddress.getLocalHost().getHostAddress() + ":" + (port + i);
				ips.add(ip);
				
				nodes[i].start();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		Random r = new Random(47);
		
		// assign each shard of this range to one of the started nodes
		for(int i = 1 * shardNames.length/NODE_NUM; i < 2 * shardNames.length/NODE_NUM; i++)
		{
			String shardPath = "/udms/dindex/index/shard2nodes/" + indexNames[0] + "/" + shardNames[i];
			// The slice starts at an even index, so i = 2 (March) gets ips[0] and i = 3 (April)
			// gets ips[1], giving one shard per node.
			String ip = ips.get(i%2);
				
			logger.debug("create path : " + shardPath + "/" + ip);
				
			// Creates an ephemeral child named host:port, for example
			// .../shard2nodes/Index_1/March/host:32222. ZooKeeper removes it when the session of
			// this client ends.
			zkClient.createEphemeral(shardPath + "/" + ip);
				
			// Gives the nodes half a second to react to the new entry before node 0 prints its
			// view of the structure.
			Thread.sleep(500);
			nodes[0].printStructure();
		}
		
		
		// Keeps the test thread alive for 24 hours so the nodes keep serving and the ephemeral
		// entries stay registered.
		ThreadSleep.sleep(24, ThreadSleep.TimeType.HOUR);
	}
	
}
