/*
 * JUnit test that sets up ZooKeeper, HDFS and an HBase log table in a static block, then drives
 * IndexWriterExecutor for one shard. The static block runs in a fixed order. clean needs zkClient
 * and fs already built and clears earlier state. The protocol and ZooKeeper environment are
 * created on the emptied tree. init publishes index metadata and builds the executor. The test
 * then indexes every file of a local source directory and stops the executor.
 */
package udms.core.DIndex.writer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.DIndex.MockTaskModel;
import udms.core.DIndex.MockTestEnvironment;
import udms.core.DIndex.MockUnit;
import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.protocol.metadata.DIndexMetaData;
import udms.core.DIndex.util.ConfigurationFactory;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TestIndexWriterExecutor_1 {
    
    private static Logger logger = Logger.getLogger(TestIndexWriterExecutor_1.class);
    
    private static final String ROOT_PATH = "/udms/dindex";
    private static ZooKeeperItf zk;
    private static ZkClient zkClient;
    private static InteractionProtocol protocol;
    private static DIndexConfiguration dconf;
    private static int cdsId = 0;
    private static MockTaskModel tmodel;
    private static String definitionId = "Index_Id1";
    private static String shard = "shard1";
    private static IndexWriterExecutor executor;
    private static Random rand = new Random(47);
    private static FileSystem fs;
    private static HBaseTableFactory tableFactory;
    private static HTableInterface dIndexLogTable;
    private static String dIndexTableName = "DIndexLog";

    static{
        try {
            zk = new ZooKeeperImpl(MockConf.ZK_IP+":"+MockConf.ZK_PORT,30000);
            fs = FileSystem.get(ConfigurationFactory.getConf());
            tableFactory = new HBaseTableFactory("172.20.1.1", "2181");
            logger.debug("tableFactory initialized.");
            HTableDescriptor dlTableDescriptor = new HTableDescriptor(dIndexTableName.getBytes());
            dlTableDescriptor.addFamily(new HColumnDescriptor("DIndexLogFamily"));
            dlTableDescriptor.addFamily(new HColumnDescriptor("ShardFamily"));
            dIndexLogTable = tableFactory.getTable(dlTableDescriptor);
        } catch (IOException e) {
            logger.error("Initial zookeeper failed");
        }
        zkClient = new ZkClient(MockConf.ZK_IP+":"+MockConf.ZK_PORT);
        tmodel = new MockTaskModel();
        dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
        
        clean();
        protocol = new InteractionProtocol(zkClient, dconf);
        try {
            MockTestEnvironment.createDIndexZkEnvironment(zk, zkClient);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (KeeperException e) {
            e.printStackTrace();
        }
        init();
    }
    
    /**
     * Deletes everything below the given directory, children before parents, but keeps the top
     * directory itself. A plain file passed in is deleted directly.
     */
    private static void deleteLocalIndex(File dir){
    
        if(dir.isDirectory()){
            
            for(File file : dir.listFiles()){
                deleteLocalIndex(file);
                System.out.println("delete path: " + file.getAbsolutePath());
                file.delete();
            }
            
        }else{
            System.out.println("delete path: " + dir.getAbsolutePath());
            dir.delete();
        }
    
    }
    
    /**
     * Removes the ZooKeeper tree under ROOT_PATH, the HDFS index root recursively and the local
     * test tree's contents. An HDFS failure is only logged.
     */
    private static void clean(){
        logger.info("delete directory on zk: " + "/udms/dindex");
        zkClient.deleteRecursive(ROOT_PATH);
        String path = "/DIndex";
        try {
            Path hdfsPath = new Path(path);
            fs.delete(hdfsPath, true);
        } catch (IOException e) {
            logger.info("delete path: " + path + " fail...");
        }
        
        deleteLocalIndex(new File("D:\\DIndex\\DIndexTest"));
    }
  
    private static void init(){
      // 创建索引的hdfs地址
      String hdfsPath = "/DIndex/" + definitionId;
      DIndexMetaData indexMD = new DIndexMetaData(definitionId, hdfsPath, 1);
      protocol.publishIndex(indexMD);
  
      // 获得定义
      DIndexDefinition definition = null;
      try {
          // If the definition cannot be loaded, the error is printed and null is passed on to the
          // executor.
          definition = (DIndexDefinition)tmodel.getDefinition(definitionId);
      } catch (DefinitionNotFoundException e1) {
          e1.printStackTrace();
      } catch (DefinitionException e1) {
        e1.printStackTrace();
    }
  
      // 创建根目录
      File rootfile = new File("D:\\DIndex\\DIndexTest\\"
              + definitionId);
      // mkdir creates a single level, so the parent test directory must already exist. The shard
      // directory itself is only handed to the executor, not created here.
      if (!rootfile.exists()) {
          rootfile.mkdir();
      }
  
      // 创建分片
      File localFile = new File(rootfile, shard);
      
      
      // 创建IndexWriterExecutor
      try {
          // On IOException, executor stays null and the test method will fail when it uses it.
          executor = new IndexWriterExecutor(shard, definition, hdfsPath, localFile, protocol, dIndexLogTable);
      } catch (IOException e) {
          e.printStackTrace();
      }
  }
    
    private String readContent(File file)
    {
        // Reads the whole file into one buffer sized by available(). It returns null when opening
        // or reading throws, and that null becomes the unit's content.
        String content = null;
        try{
            InputStream is = new FileInputStream(file);
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            content = new String(data);
        }catch(FileNotFoundException e1){
            e1.printStackTrace();
        }catch(IOException e1){
            e1.printStackTrace();
        }
        return content;
    }
    
    @Test
    public void testIndexWriter() throws IOException, InterruptedException{
        
        File dir = new File("D:\\DIndex\\source");
        // load file to memory
        if(dir.isDirectory())
        {
            ArrayList<String> fieldNames = new ArrayList<String>();
            fieldNames.add("content");
            fieldNames.add("filename");
            for(File file : dir.listFiles())
            {
                MockUnit unit = new MockUnit();
                unit.setFields(fieldNames);
                String title = file.getName();
                String content = readContent(file);
                unit.setContent(content);
                unit.setTitle(title);
                
                logger.info("index file: " + file.getName());
                logger.info("create index on: " + executor.getLocalIndexPath());
                
                
                // The static counter gives ids "cdsid0", "cdsid1" and so on, one per file in
                // listing order.
                executor.write(unit, new StringBuilder("cdsid").append(cdsId++).toString());
            }
        }
        
        // Stopping comes after all writes so the executor can finish with the full set of units.
        executor.stop();
  
    }
}
