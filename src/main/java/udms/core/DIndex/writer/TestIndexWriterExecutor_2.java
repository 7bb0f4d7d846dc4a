/*
 * Builds a distributed Lucene index from a local source folder, then merges, searches and deletes
 * from it. The static initializer first wipes the ZooKeeper root, the HDFS /DIndex tree and the
 * local index folder. It then publishes metadata for five definitions and creates one
 * IndexWriterExecutor for each of the five shards, which gives 25 in all. The test sends each
 * source file to a random executor with a sequential cdsid and stops every executor. Then it
 * merges every matching shard folder into one index at INDEX_DIR, runs fixed queries, deletes ten
 * ids and searches again. The static writer and readers fields link newIndexer, mergeIndex and
 * close, which must run in that order.
 */
package udms.core.DIndex.writer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;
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

/**
 * 创建并行检索索引<br>
 * 包含添加、删除操作
 *
 */
public class TestIndexWriterExecutor_2 {
	/**
	 * Local root for the shard folders of each definition; the merged index is also written
	 * directly into this folder.
	 */
	public static String INDEX_DIR = "D:\\DIndex\\DIndexTest";
	private static Logger logger = Logger.getLogger(TestIndexWriterExecutor_2.class);
	
	private static final String ROOT_PATH = "/udms/dindex";
	
	private static ZooKeeperItf zk;	
	private static ZkClient zkClient;
	private static InteractionProtocol protocol;
	private static DIndexConfiguration dconf;
	
	private static int cdsId = 0;
	private static String ip;
	
	private static MockTaskModel tmodel;
	private static String[] definitionIds = new String[]{"Index_Id1","Index_Id2","Index_Id3","Index_Id4","Index_Id5"};
	private static String[] shards = new String[]{"shard1","shard2","shard3","shard4","shard5"};
	private static List<IndexWriterExecutor> executors;
	/**
	 * The fixed seed 47 makes the random executor choice repeat from run to run for the same file
	 * listing order.
	 */
	private static Random rand = new Random(47);

	private static FileSystem fs;
	private static HBaseTableFactory tableFactory;
	private static HTableInterface dIndexLogTable;
	private static String dIndexTableName = "DIndexLog";
	
	static{
		// One catch covers ZooKeeper, HDFS and HBase setup, so an IOException from any of them
		// skips the remaining steps and leaves those fields null.
		try {
			zk = new ZooKeeperImpl(MockConf.ZK_IP+":"+MockConf.ZK_PORT, 30000);
			fs = FileSystem.get(ConfigurationFactory.getConf());
			
			tableFactory = new HBaseTableFactory("172.20.1.1", "2181");
			logger.debug("tableFactory initialized.");
			// The table has two column families, and the table it yields is handed to every
			// executor as its log table.
			HTableDescriptor dlTableDescriptor = new HTableDescriptor(dIndexTableName.getBytes());
			dlTableDescriptor.addFamily( new HColumnDescriptor("DIndexLogFamily"));
			dlTableDescriptor.addFamily( new HColumnDescriptor("ShardFamily"));
			dIndexLogTable = tableFactory.getTable(dlTableDescriptor);
		} catch (IOException e) {
			logger.error("Initial zookeeper failed");
		}
		try {
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		
		zkClient = new ZkClient(MockConf.ZK_IP+":"+MockConf.ZK_PORT);
		tmodel = new MockTaskModel();
		executors = new ArrayList<IndexWriterExecutor>();
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP ));
		// clean needs zkClient and fs set above, and it runs before the protocol and the ZooKeeper
		// environment are created so that both start from an empty tree.
		clean();
		protocol = new InteractionProtocol(zkClient, dconf);
		try {
			MockTestEnvironment.createDIndexZkEnvironment(zk, zkClient);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (KeeperException e) {
			e.printStackTrace();
		}
		// init comes last because it publishes through protocol into the environment created just
		// above.
		init();
	}
	
	/**
	 * 递归删除本地目录下的文件和目录
	 * 
	 * @param dir
	 */
	private static void deleteLocalIndex(File dir) {
		// The folder passed in is only emptied, not removed; each child is emptied recursively
		// before its own delete, so the folder deletes find them empty.
		if(dir.isDirectory()){
			for(File f : dir.listFiles()){
				deleteLocalIndex(f);
				System.out.println("delete path: "+f.getAbsolutePath());
				f.delete();
			}
		}else{
			System.out.println("delete path: "+dir.getAbsolutePath());
			dir.delete();
		}
	}
	
	private static void clean(){
		logger.info("delete directory on zk: "+ROOT_PATH);
		// Removes the whole ZooKeeper subtree, including any index metadata left by earlier runs.
		zkClient.deleteRecursive(ROOT_PATH);
		
		String path = "/DIndex";
		try{
			Path hdfsPath = new Path(path);
			// The HDFS delete is recursive, and a failure is only logged, so setup goes on.
			fs.delete(hdfsPath, true);
		}catch (IOException e) {
			logger.info("delete path: "+path+" fail...");
		}
		
		deleteLocalIndex(new File(INDEX_DIR));
	}
	
	private static void init(){
		// With 5 definitions and 5 shards this loop creates up to 25 executors, and the random
		// routing later picks among them.
		for(String definitionId:definitionIds){
			String hdfsPath = "/DIndex/" + definitionId;
			DIndexMetaData indexMD = new DIndexMetaData(definitionId, hdfsPath, 1);
			protocol.publishIndex(indexMD);
			
			DIndexDefinition definition = null;
			try {
				// If the lookup fails, definition stays null and the executors for this definition
				// are still built with null.
				definition = (DIndexDefinition) tmodel.getDefinition(definitionId);
			} catch (DefinitionNotFoundException e1) {
				e1.printStackTrace();
			} catch (DefinitionException e1) {
				e1.printStackTrace();
			}
			
			File rootfile = new File(INDEX_DIR+"\\"+definitionId);
			// mkdir creates only the last path level, so INDEX_DIR must already exist.
			if(!rootfile.exists()){
				rootfile.mkdir();
			}
			
			for(String shard:shards){
				File localFile = new File(rootfile, shard);
				
				try {
					// An executor whose constructor throws IOException is left out, so executors
					// can end up holding fewer than 25 entries.
					IndexWriterExecutor executor = new IndexWriterExecutor(shard, definition, hdfsPath, localFile, protocol, dIndexLogTable);
					executors.add(executor);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Sizes the buffer from available(), reads with one call and decodes with the platform default
	 * charset; any failure yields null.
	 */
	private String readContent(File file) {
		InputStream is;
		try {
			is = new FileInputStream(file);
			byte[] data = new byte[is.available()];
			is.read(data);
			is.close();
			return new String(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Test
	public void testIndexWriter() throws IOException, InterruptedException, ParseException{
		File dir = new File("D:\\DIndex\\source");
		
		// If the source path is not a folder, nothing is indexed, but stopping, merging, searching
		// and deleting still run.
		if (dir.isDirectory()) {
			ArrayList<String> fieldNames = new ArrayList<String>();
			fieldNames.add("content");
			fieldNames.add("filename");
			for (File file : dir.listFiles()) {
				MockUnit unit = new MockUnit();
				unit.setFields(fieldNames);
				String title = file.getName();
				String content = readContent(file);
				unit.setContent(content);
				unit.setTitle(title);			
				// Picks a value in the range 0 to size minus 1, for example nextInt(25) with all
				// executors built; an empty list makes nextInt throw IllegalArgumentException.
				int num = rand.nextInt(executors.size());
				logger.info("index file: "+file.getName());
				
				IndexWriterExecutor executor = executors.get(num);
				logger.info("create index on: "+executor.getLocalIndexPath());
				// The counter goes up once per file, so the first file gets cdsid0 and the
				// eleventh gets cdsid10; testDelete later removes cdsid10 to cdsid19.
				executor.write(unit, "cdsid"+(cdsId++));
			}
		}
		
		// Every executor is stopped before the merge, which reads the shard folders from disk.
		for(IndexWriterExecutor executor:executors){
			executor.stop();
		}	
		
		testMergeIndex();
		testSearch();
		testDelete();
		testSearch();
	}
	
	

	/**
	 * Returns true when the folder holds no direct subfolder, so an empty folder also counts; this
	 * marks a leaf index folder.
	 */
	private boolean isAllFile(File files){
		for(File file:files.listFiles()){
			if(file.isDirectory()){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Shared by newIndexer, mergeIndex, close and testDelete; each call of newIndexer or
	 * testDelete replaces the writer.
	 */
	private static IndexWriter writer;
	private static List<IndexReader> readers;
	/**
	 * Walks the tree: a folder whose name contains the local host address and holds no subfolder
	 * is opened, kept for closing and added to the writer; any other folder is searched deeper,
	 * and plain files are skipped.
	 */
	private void addIndexReader(File indexFiles) throws CorruptIndexException, IOException{
		for(File file: indexFiles.listFiles()){
			if(file.isDirectory()){
				if(file.getName().contains(ip)&&isAllFile(file)){
					System.out.println("add index : " + file.getAbsolutePath());
					IndexReader reader = IndexReader.open(FSDirectory.open(file));
					readers.add(reader);
					
					writer.addIndexes(new IndexReader[]{reader});
				}else{
					addIndexReader(file);
				}
			}
		}
	}
	
	private void newIndexer(){
		File indexFiles = new File(INDEX_DIR);
		Directory dir = null;
		try{
			dir = FSDirectory.open(indexFiles);
			// The writer sits at the root of the scanned tree, but its own index files are plain
			// files there, so addIndexReader never picks them up.
			writer = new IndexWriter(dir, new StandardAnalyzer(Version.LUCENE_30), IndexWriter.MaxFieldLength.UNLIMITED);
			readers = new ArrayList<IndexReader>();
			addIndexReader(indexFiles);
		}catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (LockObtainFailedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void mergeIndex(){
		try {
			// optimize merges all segments of the combined index into one.
			writer.optimize();
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static void close(){
		try {
			// Relies on newIndexer having set writer and readers; the writer is closed first, then
			// each source reader.
			writer.close();
			for(IndexReader reader:readers){
				reader.close();
			}
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void testMergeIndex(){
		newIndexer();
		mergeIndex();
		close();
	}
	
	/**
	 * Opens a new searcher on each call, parses q with content as the default field and prints the
	 * top 20 hits with their stored filename and cdsid.
	 */
	private static void search(String indexDir, String q) throws IOException, ParseException {
		Directory dir = FSDirectory.open(new File(indexDir));
		IndexSearcher searcher = new IndexSearcher(dir);
		QueryParser parser = new QueryParser(Version.LUCENE_30, "content", new StandardAnalyzer(Version.LUCENE_30));
		Query query = parser.parse(q);
		// The timing covers only the search call, not opening the folder or parsing the query.
		long start = System.currentTimeMillis();
		TopDocs hits = searcher.search(query, 20);
		long end = System.currentTimeMillis();
		System.out.println("Found " + hits.totalHits + " document(s) (in "
				+ (end - start) + " milliseconds) that match the query ...");
		for (ScoreDoc scoreDoc : hits.scoreDocs) {
			Document doc = searcher.doc(scoreDoc.doc);
			System.out.println("file name: " + doc.get("filename")+"cds id: "+doc.get("cdsid"));
		}        
		// maxDoc also counts deleted documents that have not been merged away, so it can be larger
		// after testDelete than the hit totals suggest.
		System.out.println("Number of docs : " + searcher.maxDoc());
		searcher.close();
	}
	
	private static final String querys[] = new String[]{ "如果", "爱情", "美好", "中国"};
	public void testSearch() throws IOException, ParseException {
		for(String query: querys){
			System.out.println("=====================================");
			System.out.println("Query : "+query);
			search(INDEX_DIR, query);
		}
		
	}

	public void testDelete(){
		File indexFiles = new File(INDEX_DIR);
		Directory dir = null;
		try{
			dir = FSDirectory.open(indexFiles);
			writer = new IndexWriter(dir, new StandardAnalyzer(Version.LUCENE_30), IndexWriter.MaxFieldLength.UNLIMITED);

			// i runs from 10 to 19, so ten ids are deleted by exact term match on cdsid, and
			// closing the writer commits the deletes.
			for(int i=10;i<20;i++){
				System.out.println("delete cdsid"+i);
				writer.deleteDocuments(new Term("cdsid", "cdsid"+i));
			}
			writer.close();
		}catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (LockObtainFailedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
