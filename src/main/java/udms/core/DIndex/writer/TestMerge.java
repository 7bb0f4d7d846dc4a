/*
 * Runs an end-to-end indexing and search test against ZooKeeper, HDFS and HBase. The static
 * initializer connects to each backend, wipes the ZooKeeper subtree, the HDFS root and the local
 * index folders, then builds the shared protocol. test() starts a search server and a search node,
 * creates one writer executor per definition and shard, writes every source file round-robin into
 * them, runs one count-and-search query through a client aimed at the master, then stops the
 * executors and the node. All state is static and shared, and the steps rely on that order plus
 * fixed sleeps for the background threads to catch up.
 */
package udms.core.DIndex.writer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;
import org.apache.zookeeper.KeeperException;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.DIndex.MockTaskModel;
import udms.core.DIndex.MockUnit;
import udms.core.DIndex.NodeThread;
import udms.core.DIndex.SearchServerThread;
import udms.core.DIndex.ThreadSleep;
import udms.core.DIndex.client.DClientNodeSelection;
import udms.core.DIndex.dexception.DIndexException;
import udms.core.DIndex.index.impl.lucene.DLuceneClient;
import udms.core.DIndex.index.impl.lucene.Hit;
import udms.core.DIndex.index.impl.lucene.Hits;
import udms.core.DIndex.master.DSearchNodeManager;
import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.node.DSearchNode;
import udms.core.DIndex.operation.mater.EmptyIndexDeployOperation;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.protocol.metadata.DIndexMetaData;
import udms.core.DIndex.server.DSearchServer;
import udms.core.DIndex.server.DefaultSearchNodeServer;
import udms.core.DIndex.server.DefaultServerNodeSelection;
import udms.core.DIndex.server.IServerNodeSelection;
import udms.core.DIndex.util.ConfigurationFactory;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TestMerge
{
    private static Logger logger = Logger.getLogger(TestMerge.class);
    
    private static ZooKeeperItf zk = null;
    
    private static ZkClient zkClient;
    
    private static InteractionProtocol protocol;
    
    private static Configuration conf;
    
    private static DIndexConfiguration dconf;
    
    private static MockTaskModel tmodel;
    
    private static FileSystem fs;
    
    /**
     * One slot per definition and shard pair, filled by initExecutor in definition-then-shard
     * order; createIndex picks a slot modulo its length.
     */
    private static IndexWriterExecutor[] executors;
    
    /**
     * Running counter that yields the document ids "cdsid0", "cdsid1", and so on, across every
     * createIndex call.
     */
    private static int cdsId = 0;
    
    /**
     * Maps each generated document id to the executor slot it was written to.
     */
    private static Map<String, Integer> cdsid2shard = new HashMap<>();
    
    private static HBaseTableFactory tableFactory;
    
    /**
     * HBase log table with the DIndexLogFamily and ShardFamily families; the same handle is passed
     * to every executor.
     */
    private static HTableInterface dIndexLogTable;
    
    private static String dIndexTableName = "DIndexLog";
    
    private static String[] definitionIds = new String[] { "Index_Id1" };
    
    private static String[] shards = new String[] { "shard1" };
    
    /**
     * Runs once at class load, so the wipe in clean() happens before any test method.
     */
    static
    {
        try
        {
            zk = new ZooKeeperImpl(MockConf.ZK_IP + ":" + MockConf.ZK_PORT, 30000);
            // fs is assigned here because clean() below deletes the HDFS root through it.
            fs = FileSystem.get(ConfigurationFactory.getConf());
            tableFactory = new HBaseTableFactory("172.20.1.1", "2181");
            logger.debug("tableFactory initialized.");
            HTableDescriptor dlTableDescriptor = new HTableDescriptor(dIndexTableName.getBytes());
            dlTableDescriptor.addFamily(new HColumnDescriptor("DIndexLogFamily"));
            dlTableDescriptor.addFamily(new HColumnDescriptor("ShardFamily"));
            dIndexLogTable = tableFactory.getTable(dlTableDescriptor);
        }
        catch (IOException e)
        {
            logger.error("Initial zookeeper failed");
        }
        
        // Size is definitions times shards, so 1 × 1 = 1 slot here.
        executors = new IndexWriterExecutor[definitionIds.length * shards.length];
        
        // zkClient must exist before clean(), which deletes through it. The protocol is built
        // afterwards, so it starts from an empty /udms/dindex.
        zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);
        clean();
        tmodel = new MockTaskModel();
        conf = ConfigurationFactory.getConf();
        dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
        protocol = new InteractionProtocol(zkClient, dconf);
    }
    
    /**
     * For each definition, this queues an empty-index deploy on the master if no metadata exists,
     * then waits 5 s for the master. It then ensures the local folder and the ZooKeeper shard path
     * exist and builds one executor per shard.
     */
    public static void initExecutor()
    {
        int count = 0;
        for (String definitionId : definitionIds)
        {
            String hdfsPath = "/DIndex/" + definitionId;
            DIndexMetaData indexMD = protocol.getIndexMD(definitionId);
            if (indexMD == null)
            {
                logger.info("index :" + definitionId + " is null");
                protocol.addMasterOperation(new EmptyIndexDeployOperation(definitionId, "/DIndex/" + definitionId, 1));
            }
            
            ThreadSleep.sleep(5, ThreadSleep.TimeType.SECOND);
            protocol.showStructure(true);
            
            // Stays null if the lookup throws, and is still handed to the executors.
            DIndexDefinition definition = null;
            try
            {
                definition = (DIndexDefinition)tmodel.getDefinition(definitionId);
            }
            catch (DefinitionNotFoundException e1)
            {
                e1.printStackTrace();
            }
            catch (DefinitionException e1)
            {
                e1.printStackTrace();
            }
            
            // mkdir creates only the last path element, so D:\DIndex\DIndexTest must already
            // exist.
            File rootfile = new File("D:\\DIndex\\DIndexTest\\" + definitionId);
            if (!rootfile.exists())
            {
                rootfile.mkdir();
            }
            
            for (String shard : shards)
            {
                File localFile = new File(rootfile, shard);
                try
                {
                    // The shard path under shard2nodes is created before the executor for that
                    // shard is constructed.
                    ZkUtil.createPath(zk, "/udms/dindex/search/shard2nodes/"
                            + definitionId + "/" + shard);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
                catch (KeeperException e1)
                {
                    e1.printStackTrace();
                }
                
                try
                {
                    IndexWriterExecutor executor = new IndexWriterExecutor(shard, definition,
                            hdfsPath, localFile, protocol, dIndexLogTable);
                    executors[count] = executor;
                    // count advances only after a successful construction, so slots fill from 0
                    // upward.
                    count++;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Reads the whole file into a buffer sized by available() and decodes it with the platform
     * default charset. It returns null on any I/O failure.
     */
    private String readContent(File file)
    {
        try
        {
            InputStream is = new FileInputStream(file);
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            return new String(data);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Each file in the source folder becomes a MockUnit with fields "content" and "filename",
     * titled with the file name. If the folder is not a directory, nothing is written.
     */
    public void createIndex() throws IOException, InterruptedException
    {
        File dir = new File("D:\\DIndex\\source");
        if (dir.isDirectory())
        {
            ArrayList<String> fieldNames = new ArrayList<>();
            fieldNames.add("content");
            fieldNames.add("filename");
            for (File file : dir.listFiles())
            {
                MockUnit unit = new MockUnit();
                unit.setFields(fieldNames);
                String title = file.getName();
                String content = readContent(file);
                unit.setContent(content);
                unit.setTitle(title);
                
                // distribute documents round-robin over the executors
                int num = cdsId % executors.length;
                // Example: with three executors, cdsid0 to cdsid3 land in slots 0, 1, 2, 0; with
                // the single executor here, every document goes to slot 0.
                IndexWriterExecutor executor = executors[num];
                // The mapping uses the same id string passed to write, and cdsId increments only
                // after the write returns.
                cdsid2shard.put("cdsid" + cdsId, num);
                executor.write(unit, "cdsid" + cdsId);
                cdsId++;
            }
        }
    }
    
    /**
     * Depth-first delete that empties a directory but keeps the directory itself. A path that does
     * not exist is left alone, because isDirectory is false and delete simply returns false.
     */
    private static void deleteLocalIndex(File dir)
    {
        if (dir.isDirectory())
        {
            for (File file : dir.listFiles())
            {
                deleteLocalIndex(file);
                file.delete();
            }
        }
        else
        {
            dir.delete();
        }
    }
    
    /**
     * A failed HDFS delete is only logged, so cleanup carries on to the local folders.
     */
    private static void clean()
    {
        logger.info("delete directory on zk: /udms/dindex");
        zkClient.deleteRecursive("/udms/dindex");
        
        String path = "/DIndex";
        try
        {
            Path hdfsPath = new Path(path);
            // The recursive flag removes /DIndex with everything beneath it.
            fs.delete(hdfsPath, true);
            logger.debug("delete the dir in HDFS: " + path);
        }
        catch (IOException e)
        {
            logger.info("delete path: " + path + " fail...");
        }
        logger.debug("delete local dir:\tD:\\DIndex\\DIndexTest");
        deleteLocalIndex(new File("D:\\DIndex\\DIndexTest"));
        deleteLocalIndex(new File("D:\\DIndex\\SearchNode"));
    }
    
    /**
     * The host comes from the master znode, and the client connects to it on port 6456. It then
     * counts all matches for Index_Id1 and fetches at most 50 hits, logging each hit's doc id,
     * node, score, shard and cdsId.
     */
    public void query(int times) throws ParseException, DIndexException
    {
        logger.debug("=====================================");
        logger.debug("           start query(" + times + ") ");
        logger.debug("=====================================");
        // master node data has the form "<ip>_<suffix>"
        String ip = zkClient.readData("/udms/dindex/master").toString();
        // Keeps the text before the first underscore, so "host_1" becomes "host"; with no
        // underscore the whole value is kept.
        ip = ip.split("_")[0];
        DClientNodeSelection selection = new DClientNodeSelection(ip, 6456);
        DLuceneClient client = new DLuceneClient(selection, dconf);
        
        // The default field is empty, so queries must name their field. KeywordAnalyzer keeps the
        // term text as a single token.
        QueryParser q = new QueryParser(Version.LUCENE_30, "", new KeywordAnalyzer());
        Query query = q.parse("content:爱");
        
        // The timing covers both the count call and the search call.
        long start = System.currentTimeMillis();
        int hitsSize = client.count(query, new String[] { "Index_Id1" });
        Hits hits = client.search(query, new String[] { "Index_Id1" }, 50);
        long end = System.currentTimeMillis();
        // Milliseconds are divided by 1000 as a double, so 1500 ms prints as 1.5sec.
        logger.info(hitsSize + " Hits found in " + ((double)(end - start) / 1000) + "sec.");
        for (Hit hit : hits.getHits())
        {
            logger.info(hit.getDocId() + " , " + hit.getNode() + " , " + hit.getScore() + " , "
                    + hit.getShard() + ", " + hit.getCdsId());
        }
    }
    
    /**
     * Wires the node manager, node selection and node server into a DSearchServer and runs it on
     * its own thread. It then waits 5 s before returning.
     */
    public void startSearchServer() throws DIndexException, KeeperException, InterruptedException
    {
        DSearchNodeManager searchmaster = new DSearchNodeManager(protocol, true, dconf);
        // The same selection instance is shared by the node server and the search server.
        IServerNodeSelection selection = new DefaultServerNodeSelection(protocol);
        DefaultSearchNodeServer nodeServer = new DefaultSearchNodeServer(selection, tmodel);
        DSearchServer sserver = new DSearchServer(searchmaster, selection, nodeServer);
        SearchServerThread sthread = new SearchServerThread();
        sthread.setSearchServer(sserver);
        sthread.start();
        ThreadSleep.sleep(5, ThreadSleep.TimeType.SECOND);
    }
    
    /**
     * The node runs on its own thread, which is returned so the test can stop it later.
     */
    public NodeThread startSearchNode() throws KeeperException, InterruptedException
    {
        DSearchNode node = new DSearchNode(protocol, tmodel, dconf);
        NodeThread nodethread = new NodeThread();
        nodethread.setNode(node);
        nodethread.start();
        ThreadSleep.sleep(5, ThreadSleep.TimeType.SECOND);
        return nodethread;
    }
    
    @Test
    public void test() throws KeeperException, InterruptedException, DIndexException, IOException,
            ParseException
    {
        // The server starts before the node, and both start before initExecutor queues deploy
        // operations.
        startSearchServer();
        NodeThread nodethread = startSearchNode();
        
        protocol.showStructure(true);
        initExecutor();
        ThreadSleep.sleep(5, ThreadSleep.TimeType.SECOND);
        createIndex();
        ThreadSleep.sleep(5, ThreadSleep.TimeType.SECOND);
        query(1);
        for (IndexWriterExecutor executor : executors)
        {
            System.out.println("Stop the index writer executor " + executor);
            executor.stop();
        }
        // Waits 10 s after the executors stop before the node thread is stopped.
        ThreadSleep.sleep(10, ThreadSleep.TimeType.SECOND);
        nodethread.stop();
    }
}
