package udms.core.DIndex.writer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkBadVersionException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.zookeeper.data.Stat;

import udms.core.DIndex.DIndexUnit;
import udms.core.DIndex.util.FileUtil;
import udms.core.repository.api.CDSId;

/**
 * Keeps one local shard directory per index and shard, and coordinates merges with other nodes
 * through an integer flag in ZooKeeper at LookPath; subclasses supply the actual index operations.
 */
public abstract class BaseIndexWriter implements DIndexWriter{
	// local shard file
	private File shardfile;
	private String shardPath;
	private String shardName;
	private String indexName;
	private String localRootPath;
	private Configuration conf = new org.apache.hadoop.conf.Configuration();
	// used to detect if there is an ongoing write/merge.
	// avoid writing lock
	private volatile boolean isWriting;
	/**
	 * Both flags are volatile so a value set by one thread is seen by a writer or merger running
	 * on another.
	 */
	private volatile boolean isMerging;
	// zookeeper path to flag is merge afoot.
	private String LookPath;
	// zookeeper client to flag merger
	private ZkClient client;
	
	/**
	 * default constructor
	 */
	public BaseIndexWriter(){}
	
	// set up zookeeper client and local root path.
	public BaseIndexWriter(ZkClient client,String rootPath) throws IOException{
		this.client = client;
		this.localRootPath = rootPath;
	}
	
	/**
	 * set up the paths and open the Index Writer
	 * @param indexName the index name
	 * @param shardName the shard name
	 * @param path the shard file path in HDFS
	 * @throws IOException the shard file can not be opened
	 */
	public void init(String indexName, String shardName, String path) throws IOException{
			this.shardName = shardName;
			this.shardPath = path;
			this.indexName = indexName;
			// ZooKeeper node holding this shard's merge flag, e.g. index "books", shard "s1" gives
			// /udms/dindex/search/shard2nodes/books/s1. merge() reads it as an Integer, so the
			// node must exist and hold one.
			this.LookPath = "/udms/dindex/search/shard2nodes/"+indexName+"/"+shardName;
			
			isWriting = false;
			isMerging = false;
			
			// init the local shard file.
			File indexFile = new File(localRootPath+"/"+indexName);
			// Ensures localRootPath/indexName is a directory before the shard is placed inside it;
			// an existing directory is reused as is.
			if(indexFile.exists()&&indexFile.isFile()){
				indexFile.delete();                     // a plain file has the index name, replace it by a directory.
				indexFile.mkdir();
			}else if(!indexFile.exists()){
				indexFile.mkdir();
			}
		
			// The shard lives at localRootPath/indexName/shardName; merge() builds its working
			// directory beside it by appending "_Merge".
			shardfile = new File(indexFile,shardName);
			
			// init must run before write, merge or size calls, since they rely on shardfile and
			// LookPath set here.
			this.initWriter(shardfile);
	}
	
	/**
	 * create the index to shard
	 * @param unit
	 * @param id
	 * @return if the write success
	 */
	public boolean write(DIndexUnit unit,CDSId id) throws IOException{
			// check if the shard is merging.
			synchronized(this){
				if(isMerging){							
					throw new IOException("The shard file is merging ...");
				}
				// isWriting makes merge() and close() refuse for the duration of the write.
				isWriting = true;
			}
			try {
				return writeIndex(unit,id.toString());
			} finally {
				isWriting = false;
			}
	}
	
	/**
	 * delete an index and insert new index into
	 * @param unit
	 * @param id
	 * @return if the update success
	 */
	public boolean update(DIndexUnit unit, CDSId id) throws IOException{
		synchronized(this){
			if(isMerging){
				throw new IOException("The shard file is merging ...");
			}
			isWriting = true;
		}
		try {
			return updateIndex(unit, id.toString());
		} finally {
			isWriting = false;
		}
	}
	
	/**
	 * delete an index
	 * @param id
	 * @return if the delete success
	 */
	public boolean delete(CDSId id) throws IOException{
		synchronized(this){
			if(isMerging){
				throw new IOException("The shard file is merging ...");
			}
			isWriting = true;
		}
		try {
			return deleteIndex(id.toString());
		} finally {
			isWriting = false;
		}
	}
	
	/**
	 * open the Index Writer on the local shard file.
	 * @param shardFile the local shard file
	 * @throws IOException the exception of open Index Writer
	 */
	public abstract void initWriter(File shardFile) throws IOException;
	
	/**
	 * if use BaseIndexWriter, close and flush the index writer before get the size.
	 * @return the size of shard file(/k).
	 */
	public int getShardFileSize(){
		// Whole kilobytes, truncated: 2047 bytes gives 1.
		return (int)(shardfile.length() / 1024);
	}
	
	/**
	 * write index to shard
	 * @param unit index unit is inserted into shard
	 * @throws IOException IndexWriter error
	 */
	public abstract boolean writeIndex(DIndexUnit unit,String id) throws IOException;
	
	/**
	 * according to the index key to delete index from shard
	 * @throws IOException IndexWriter
	 */
	public abstract boolean deleteIndex(String cdsid) throws IOException ;
	
	/**
	 * update index in shard, delete the origin one and insert new index unit.
	 * @param unit the new index unit.
	 * @param id index key
	 * @return if update operation success
	 * @throws IOException IndexWriter
	 */
	public abstract boolean updateIndex(DIndexUnit unit, String id) throws IOException;
	
	/**
	 * Called by merge() after initWriter has been opened on the merge directory.
	 */
	public abstract boolean mergeIndex() throws IOException;
	
	public abstract boolean closeIndex() throws IOException;
	
	public abstract boolean flushIndex() throws IOException;
	
	/**
	 * not implemented, always returns false.
	 */
	public boolean load(){
		return false;
	}
	/**
	 * not implemented, always returns false.
	 */
	public boolean upLoad(){
		return false;
	}
	
	/**
	 * wait for the merge flag in zookeeper,
	 * and then merge shard file stored in local disk and shard file in HDFSystem.
	 * @throws IOException if merge shard file fail ,throw file
	 */
	public boolean merge() throws IOException, InterruptedException{
		// A merge closes the writer and reopens it elsewhere, so it must not start during a write.
		synchronized(this){
			if(isWriting){							// if shard file is being written, throw exception.
				throw new IOException("shardfile is beening written IndexUnit.");
			}
			isMerging = true;
		}
		// Set once this call has written 1 to the ZooKeeper flag, until it writes 0 back.
		boolean flagClaimed = false;
		
		// Local to this call; the listener notifies it whenever the flag node's data changes, so
		// the wait loop re-reads the flag.
		final Object mutex = new Object();
		/**
		 * wake up the waiting merge when the flag changes
		 */
		IZkDataListener listener = new IZkDataListener(){

			public void handleDataChange(String dataPath, Object data)
					throws Exception {
				synchronized(mutex){
					mutex.notifyAll();
				}
			}

			// Deleting the flag node wakes nobody, so a waiting merge stays blocked.
			public void handleDataDeleted(String dataPath) throws Exception {}
			
		};
		
		try{
			// The shard must be a directory because it is moved whole into the merge directory and
			// merged there.
			if(!shardfile.isDirectory()){
				throw new IOException("The shardfile is not a directory");
			}
			String name = shardfile.getAbsolutePath();
			File mergefile = new File(name + "_Merge");
			if(mergefile.exists()){
				mergefile.delete();
			}
			mergefile.mkdir();
			
			// waiting for merge signal.
			client.subscribeDataChanges(LookPath, listener);
			// Subscribing before the first read, and waiting while holding mutex that the listener
			// also needs, keeps a change between re-read and wait from being missed.
			synchronized(mutex){
				Stat stat = new Stat();
				int flag = (Integer)client.readData(LookPath, stat);
				// 0 means no merge on this shard; any other value waits. Writing 1 over the version
				// that read 0 claims it, so of two nodes that both read 0 only one claims it and the
				// other waits again. It is set back to 0 after upload.
				while(!flagClaimed){
					while(flag != 0){
						mutex.wait();
						flag = (Integer)client.readData(LookPath, stat);
					}
					try{
						client.writeData(LookPath, 1, stat.getVersion());
						flagClaimed = true;
					}catch(ZkBadVersionException e){
						flag = (Integer)client.readData(LookPath, stat);
					}
				}
			}
			
			// init the source uri and copy HDFS shard file to local. 
			URI uri = new URI(shardPath);
			FileSystem filesystem = FileSystem.get(uri,
					new Configuration());
			Path preshard = new Path(shardPath);
			// delSrc is true, so the shard is moved out of HDFS and is absent there until the
			// merged copy is uploaded.
			filesystem.copyToLocalFile(true, preshard , new Path(mergefile.getAbsolutePath()));
			// flush and close the shard file in writer.
			flushIndex();
			// The writer must be closed before its directory is renamed away.
			closeIndex();
			
			// move local shard file into the merge directory
			copyTo(shardfile, mergefile);
			
			// open the writer on the merge directory
			initWriter(mergefile);
			
			// merge HDFS shard file and local file.
			mergeIndex();
			
			// copy merged segments to HDFS and overlap the former one
			filesystem.copyFromLocalFile(true, 
					new Path(mergefile.getAbsolutePath()), preshard);
			
			// put 0
			client.writeData(LookPath, 0);
			flagClaimed = false;
			
			// recreate the local shard file 
			shardfile.mkdir();
			// shardfile was moved into mergefile, so mkdir above recreated it empty for new
			// writes.
			initWriter(shardfile);
			mergefile.delete();
		}catch(URISyntaxException e){
			// throw uri not found exception
			throw new IOException("The uri is wrong");
		}catch(InterruptedException e){
			throw e;
		}finally{
			// unregist the listener
			client.unsubscribeDataChanges(LookPath, listener);
			// After a failure the shard is released too, so other nodes and later calls go on.
			if(flagClaimed){
				client.writeData(LookPath, 0);
			}
			isMerging = false;
		}
		return true;
	}
	
	/**
	 * close the shard file to forbid any opration on it.
	 * @return if close success
	 * @throws IOException the opration fail when other action is on the shard file is merging or writing.
	 */
	public boolean close() throws IOException{
		if(isWriting||isMerging){
			throw new IOException("index is beening written or merged....");
		}else{
			return closeIndex();
		}
	}
	
	/**
	 * close shardfile and delete the shardfile in local where save the shard file
	 * @return
	 * @throws IOException 
	 */
	public boolean deleteShardFile() throws IOException{
		close();								// close the shard file first
		FileUtil.deleteDirectory(shardfile);
		// Always returns false, whatever the delete did.
		return false;
	}
	
	/**
	 * move the source file into the destination directory
	 * @param src
	 * @param dest
	 */
	private void copyTo(File src, File dest){
		// Moves src under dest keeping its name, e.g. .../books/s1 becomes .../books/s1_Merge/s1;
		// does nothing if dest is not a directory.
		if(!dest.isDirectory()){
			return;
		}
		String name = src.getName();
		File newfile = new File(dest, name);
		// change the file path
		src.renameTo(newfile);
	}
	
}
