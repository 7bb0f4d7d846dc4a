/*
 * Declares a test driver around a distributed search setup. It holds the static strings zkadd,
 * corexml, hbasexml, hdfsxml, mapxml and pre, which all instances share. Each instance keeps
 * references to a project configuration, a Hadoop Configuration, a ZooKeeper client, an
 * interaction protocol and a task model. It also keeps a list of inner startThread runners, each
 * pairing a Thread with a search node, a node manager and a search server.
 */
package udms.core.DIndex;

import java.io.IOException;
import java.util.List;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.conf.Configuration;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.store.LockObtainFailedException;

import udms.core.DIndex.dexception.DIndexException;
import udms.core.DIndex.dexception.ShardAccessException;
import udms.core.DIndex.master.DSearchNodeManager;
import udms.core.DIndex.node.DSearchNode;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.server.DSearchServer;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.process.model.api.TaskModel;

public class TestStartNode {
	private DIndexConfiguration dconf;
	/**
	 * Hadoop Configuration, kept separately from the project-specific dconf above.
	 */
	private Configuration conf;
	/**
	 * Public and static, so there is one value per class: setting it anywhere changes what every
	 * TestStartNode and every startThread sees.
	 */
	public static String zkadd;
	public static String corexml;
	public static String hbasexml;
	public static String hdfsxml;
	public static String mapxml;
	public static String pre;
	public InteractionProtocol protocol;
	private ZkClient client;
	private TaskModel model;
	private List<startThread> threads;

	/**
	 * Non-static inner class, so every instance is created through, and carries a reference to, an
	 * enclosing TestStartNode whose fields it can reach.
	 */
	private class startThread implements Runnable{
		private DSearchNode nodeins;
		private DSearchNodeManager masterins;
		private Thread thread;
		private DSearchServer sserver;
		public startThread(Object obj){
			
		}
		public void start(){
			
		}
		public void stop(){
			
		}
		public void run(){
			
		}
	}
	public TestStartNode(String zkAdd,String coreXml,String hbaseXml){
		
	}
	public void init(){
		
	}
	public void startNodeThread(){
		
	}
	public void startMasterThread() throws DIndexException{
		
	}
	public void stopThread() throws InterruptedException{
		
	}
	public void startSearchServerThread() throws DIndexException{
		
	}
	
	public void show(){
		
	}
	public void createIndex(String indexName,String definitionId,String shardPath) throws CorruptIndexException, LockObtainFailedException, IOException{
		
	}
	public void createEmptyIndex(String indexName) throws IOException{
		
	}
	public void removeFileOnHDFS(String path) throws IOException{
		
	}
	public void addIndex(String indexName,String indexPath){
		
	}
	public void deleteIndex(String indexName){
		
	}
	public void addEmptyIndex(String indexName) throws IOException, InterruptedException{
		
	}
	public void showIndexs(){
		
	}
	
	public void reLoadIndex(String indexName){
		
	}
	public void cleanTotal(String indexName){
		
	}
	public void addNewShard(String indexName,String shardName){
		
	}
	/**
	 * fields is varargs, so a call with no field names passes an empty array rather than null;
	 * ParseException is the Lucene query parser's checked error.
	 */
	public void search(String queryString,String...fields) throws ParseException, DIndexException{
		
	}
	//test copy
	public void copyFromHDFS(String src,String dest) throws IOException{
		
	}
	public void useDNodeSelectionPolicyByIndexName(String... indexNames) throws ShardAccessException{
		
	}
	public void useDNodeSelectionPolicy() throws ShardAccessException{
		
	}
	//查询将使用多个客户端同时seach
	public void searchByMultiDclient(String queryString,int count,String... fields){
		
	}
	//查询将使用同一个客户端进行
	public void searchByDclient(String queryString,String... fields) throws ParseException, DIndexException{
		
	}
	//根据IndexName和ShardName，重新加载该Shard
	public void reloadShard(String indexName,String shardName){
		
	}
	/**
	 * Declares throws Exception, so any checked failure is not handled here and ends the run with
	 * the stack trace printed.
	 */
	public static void main(String[] args) throws Exception{
		
	}
}
