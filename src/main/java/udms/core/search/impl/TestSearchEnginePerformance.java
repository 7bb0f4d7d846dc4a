/*
 * Times SearchEngine_Impl.service on XML query files read from disk, measuring wall-clock
 * milliseconds. setUp must run first: it loads the bean container from a config file, starts the
 * task model and plugin pool, and builds the static search engine that run and every test method
 * share. main calls setUp and then starts one thread; its run times a single query and prints the
 * result to the console. Each test method loops over numbered query files, calls service
 * repeatedly per file, and writes the average elapsed time and result id count to a text report.
 */
package udms.core.search.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.log4j.Logger;

import udms.core.plugins.impl.BasePluginPool;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.process.taskproducer.api.TaskProducer;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.repository.impl.ServerRepository;
import udms.core.search.api.ResultList;
import udms.core.server.ServerBeansContainer;

/**
 * Extends Thread so that several instances can each run a timed query concurrently against the
 * same static engine.
 */
public class TestSearchEnginePerformance extends Thread{
	
	public QueryTree qTree = new QueryTree();
	public QueryTree domTree = new QueryTree();
	ResultList rList = new ResultList();
	
	/**
	 * Shared by all instances and threads, and null until setUp assigns it, so calling run or any
	 * test method before setUp fails with a NullPointerException at the first service call.
	 */
	static SearchEngine_Impl searchEngine = null;
	private static Logger logger = Logger.getLogger(TestSearchEnginePerformance.class);
	private static BaseTaskModel taskModel;
	private static BasePluginPool pluginPool;
	private static BaseTypeManager typeManager = null;
	private static ServerRepository repository = null;
	public static TaskProducer taskProducer = null;
	/**
	 * Holds the threads currently inside run; a plain HashSet is not thread-safe, so every access
	 * synchronizes on the set itself.
	 */
	private static Set<Thread> threads = new HashSet<Thread>();
	
    /**
     * Builds the shared collaborators in a fixed order: the container must be initialized before
     * any getter is used, and the task model and plugin pool are started before the engine is
     * constructed, so the engine receives components that are already running.
     */
    public static void setUp() throws InterruptedException, MasterNotRunningException, ZooKeeperConnectionException, IOException {
		// Every ServerBeansContainer getter below reads beans loaded by this call, so it has to
		// come first.
		ServerBeansContainer.initialize("conf/test.xml");
		
		// data repository
        repository = (ServerRepository) ServerBeansContainer.getRepository();
        // task model
        taskModel = (BaseTaskModel) ServerBeansContainer.getTaskModel();
        taskModel.start();
        logger.info("taskModel started");
        // plugin pool
        pluginPool = (BasePluginPool) ServerBeansContainer.getPluginPool();
        pluginPool.start();
        logger.info("pluginpool started");
        // type manager
        typeManager = (BaseTypeManager) ServerBeansContainer.getTypeManager();

		// Assigned to the static field, so this one engine instance is reused by all later threads
		// and test methods.
		searchEngine = new SearchEngine_Impl(taskModel, pluginPool, typeManager, repository); 

	}
    
    /**
     * Registers the thread, times one service call on query file 1, and prints this thread's
     * toString with the elapsed milliseconds. Because removal sits in finally, the thread leaves
     * the shared set whether the query succeeds or throws.
     */
    public void run() {
        try {
            addthread(this);
    		long s1 = System.currentTimeMillis();
			// The elapsed time covers opening the file as well as parsing and running the query
			// inside service.
			searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml/testSolrQuery1.xml")));
            long s2 = System.currentTimeMillis();
            System.out.println(this+"----"+(s2-s1)+" ms");
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing as an unchecked exception ends this thread with only the message text;
            // the stack trace has already been printed on the line above.
            throw new RuntimeException(e.getMessage());
        } finally {
            removethread(this);
        }
    }
    
    /**
     * Adds under the set's monitor so that concurrent threads starting run cannot corrupt the
     * HashSet.
     */
    static void addthread(Thread thread){
        synchronized (threads){
            threads.add(thread);
        }
    }
    
    /**
     * Removes under the same monitor as addthread; removing a thread that is not in the set leaves
     * the set unchanged.
     */
    static void removethread(Thread thread){
        synchronized (threads){
            threads.remove(thread);
        }
    }
    
    /**
     * For each of the 8 Solr query files, runs service 100 times and writes a header line, the
     * average time per call and the result size to the report. The finally block closes the
     * writer, flushing buffered output even when a query throws.
     */
    public void testSolr() throws Exception{
    	PrintWriter out = new PrintWriter((new BufferedWriter(new FileWriter("D:\\1222\\SolrQuery.txt"))));
    	try {
    	long start = 0;
    	long end = 0;
    	// j selects the file, testSolrQuery1.xml through testSolrQuery8.xml; each file gets its
    	// own start/end window.
    	for(int j = 1; j <= 8; j++){
    		out.println("==================================Solr " + j + "=======================================================");
    		ResultList resultList = null;
    		// start is taken once per file, so the measured span covers all 100 calls together.
    		start = System.currentTimeMillis();
	    	for(int i = 0; i < 100; i++){
	    		long a1 = System.currentTimeMillis();
	    		resultList = searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml/testSolrQuery"+j+".xml")));
	    		long a2 = System.currentTimeMillis();
	    	}
	    	end = System.currentTimeMillis();
	    	// Long integer division truncates: a 100-call total of 2599 ms is reported as 25.
	    	out.println("Average Total time is " + (end - start) / 100);
	    	// resultList holds only the result of the last of the 100 calls; a result with an
	    	// empty id list reports 0.
	    	out.println("The items is : "+ resultList.getIdList().size());
    	}
    	} finally {
    		out.close();
    	}
    }
    
    /**
     * Same pattern over 12 B-tree query files, each run 100 times; the writer is closed after the
     * outer loop, and that close flushes the buffered report to disk.
     */
    public void testBtree() throws Exception{
    	PrintWriter out = new PrintWriter((new BufferedWriter(new FileWriter("D:\\1222\\BtreeQuery.txt"))));
    	long start = 0;
    	long end = 0;
    	for(int j = 1; j <= 12; j++){
    		out.println("==================================BTree " + j + "=======================================================");
    		ResultList resultList = null;
    		start = System.currentTimeMillis();
	    	for(int i = 0; i < 100; i++){
	    		long a1 = System.currentTimeMillis();
	    		resultList = searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml/testBtreeQuery"+j+".xml")));
	    		long a2 = System.currentTimeMillis();
	    	}
	    	end = System.currentTimeMillis();
	    	out.println("Average Total time is " + (end - start) / 100);
	    	out.println("The items is : "+ resultList.getIdList().size());
    	}
    	out.close();
    }
    
    /**
     * Same pattern over 11 M-tree query files, 100 calls each, with the average computed as the
     * total divided by 100.
     */
    public void testMtree() throws Exception{
    	PrintWriter out = new PrintWriter((new BufferedWriter(new FileWriter("D:\\1222\\MtreeQuery.txt"))));
    	long start = 0;
    	long end = 0;
    	for(int j = 1; j <= 11; j++){
    		out.println("==================================MTree " + j + "=======================================================");
    		ResultList resultList = null;
    		start = System.currentTimeMillis();
	    	for(int i = 0; i < 100; i++){
	    		long a1 = System.currentTimeMillis();
	    		resultList = searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml/testMtreeQuery"+j+".xml")));
	    		long a2 = System.currentTimeMillis();
	    	}
	    	end = System.currentTimeMillis();
	    	out.println("Average Total time is " + (end - start) / 100);
	    	out.println("The items is : "+ resultList.getIdList().size());
    	}
    	out.close();
    }
    
    /**
     * Runs each of 6 temphave files 15 times; the divisor on the average line must match the inner
     * loop count of 15.
     */
    public void testHave() throws Exception{
    	PrintWriter out = new PrintWriter((new BufferedWriter(new FileWriter("D:\\1222\\HaveQuery.txt"))));
    	long start = 0;
    	long end = 0;
    	for(int j = 1; j <= 6; j++){
    		out.println("==================================Have " + j + "=======================================================");
    		ResultList resultList = null;
    		start = System.currentTimeMillis();
	    	for(int i = 0; i < 15; i++){
	    		long a1 = System.currentTimeMillis();
	    		resultList = searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml/temphave"+j+".xml")));
	    		long a2 = System.currentTimeMillis();
	    	}
	    	end = System.currentTimeMillis();
	    	// For example, a 15-call total of 3000 ms is reported as 200.
	    	out.println("Average Total time is " + (end - start) / 15);
	    	out.println("The items is : "+ resultList.getIdList().size());
    	}
    	out.close();
    }
    
    /**
     * Same shape as testHave over the 6 tempnull files, with 15 calls per file and a divisor of
     * 15.
     */
    public void testNull() throws Exception{
    	PrintWriter out = new PrintWriter((new BufferedWriter(new FileWriter("D:\\1222\\NullQuery.txt"))));
    	long start = 0;
    	long end = 0;
    	for(int j = 1; j <= 6; j++){
    		out.println("==================================Null " + j + "=======================================================");
    		ResultList resultList = null;
    		start = System.currentTimeMillis();
	    	for(int i = 0; i < 15; i++){
	    		long a1 = System.currentTimeMillis();
	    		resultList = searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml/tempnull"+j+".xml")));
	    		long a2 = System.currentTimeMillis();
	    	}
	    	end = System.currentTimeMillis();
	    	out.println("Average Total time is " + (end - start) / 15);
	    	out.println("The items is : "+ resultList.getIdList().size());
    	}
    	out.close();
    }
    
    /**
     * Runs 4 tempcount files 15 times each; it prints "Count j" to the console before and after
     * each file's repetitions to mark progress during long runs.
     */
    public void testCount() throws Exception{
    	PrintWriter out = new PrintWriter((new BufferedWriter(new FileWriter("D:\\1222\\CountQuery.txt"))));
    	long start = 0;
    	long end = 0;
    	for(int j = 1; j <= 4; j++){
    		out.println("==================================Count " + j + "=======================================================");
    		System.out.println("Count "+ j );
    		ResultList resultList = null;
    		start = System.currentTimeMillis();
	    	for(int i = 0; i < 15; i++){
	    		long a1 = System.currentTimeMillis();
	    		resultList = searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml/tempcount"+j+".xml")));
	    		long a2 = System.currentTimeMillis();
	    	}
	    	System.out.println("Count "+ j );
	    	end = System.currentTimeMillis();
	    	out.println("Average Total time is " + (end - start) / 15);
	    	out.println("The items is : "+ resultList.getIdList().size());
    	}
    	out.close();
    }
    
        
    
    /**
     * Reads its 6 query files from the performancexml2 directory, not performancexml, and runs
     * each 100 times.
     */
    public void testSolrBtree() throws Exception{
    	PrintWriter out = new PrintWriter((new BufferedWriter(new FileWriter("D:\\1222\\SolrBtreeQuery.txt"))));
    	long start = 0;
    	long end = 0;
    	for(int j = 1; j <= 6; j++){
    		out.println("==================================Solr + Btree " + j + "=======================================================");
    		ResultList resultList = null;
    		start = System.currentTimeMillis();
	    	for(int i = 0; i < 100; i++){
	    		long a1 = System.currentTimeMillis();
	    		resultList = searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml2/testSolrBtreeQuery"+j+".xml")));
	    		long a2 = System.currentTimeMillis();
	    	}
	    	end = System.currentTimeMillis();
	    	out.println("Average Total time is " + (end - start) / 100);
	    	out.println("The items is : "+ resultList.getIdList().size());
    	}
    	out.close();
    }
    
    /**
     * Combined Solr and M-tree queries from performancexml2: 6 files, 100 calls each, averaged
     * over 100.
     */
    public void testSolrMtree() throws Exception{
    	PrintWriter out = new PrintWriter((new BufferedWriter(new FileWriter("D:\\1222\\SolrMtreeQuery.txt"))));
    	long start = 0;
    	long end = 0;
    	for(int j = 1; j <= 6; j++){
    		out.println("==================================Solr + Mtree " + j + "=======================================================");
    		ResultList resultList = null;
    		start = System.currentTimeMillis();
	    	for(int i = 0; i < 100; i++){
	    		long a1 = System.currentTimeMillis();
	    		resultList = searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml2/testSolrMtreeQuery"+j+".xml")));
	    		long a2 = System.currentTimeMillis();
	    	}
	    	end = System.currentTimeMillis();
	    	out.println("Average Total time is " + (end - start) / 100);
	    	out.println("The items is : "+ resultList.getIdList().size());
    	}
    	out.close();
    }
    
    /**
     * Only 3 B-tree plus M-tree query files, each run 100 times with the same averaging as the
     * other methods.
     */
    public void testBtreeMtree() throws Exception{
      	PrintWriter out = new PrintWriter((new BufferedWriter(new FileWriter("D:\\1222\\BtreeMtreeQuery.txt"))));
    	long start = 0;
    	long end = 0;
    	for(int j = 1; j <= 3; j++){
    		out.println("================================== Btree+Mtree " + j + "=======================================================");
    		ResultList resultList = null;
    		start = System.currentTimeMillis();
	    	for(int i = 0; i < 100; i++){
	    		long a1 = System.currentTimeMillis();
	    		resultList = searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml2/testBtreeMtreeQuery"+j+".xml")));
	    		long a2 = System.currentTimeMillis();
	    	}
	    	end = System.currentTimeMillis();
	    	out.println("Average Total time is " + (end - start) / 100);
	    	out.println("The items is : "+ resultList.getIdList().size());
    	}
    	out.close();
    }
    
    /**
     * 6 Solr plus null query files from performancexml2, 100 calls each.
     */
    public void testSolrNull() throws Exception{
    	PrintWriter out = new PrintWriter((new BufferedWriter(new FileWriter("D:\\1222\\SolrNullQuery.txt"))));
    	long start = 0;
    	long end = 0;
    	for(int j = 1; j <= 6; j++){
    		out.println("==================================Solr + Null " + j + "=======================================================");
    		ResultList resultList = null;
    		start = System.currentTimeMillis();
	    	for(int i = 0; i < 100; i++){
	    		long a1 = System.currentTimeMillis();
	    		resultList = searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml2/testSolrNullQuery"+j+".xml")));
	    		long a2 = System.currentTimeMillis();
	    	}
	    	end = System.currentTimeMillis();
	    	out.println("Average Total time is " + (end - start) / 100);
	    	out.println("The items is : "+ resultList.getIdList().size());
    	}
    	out.close();
    }
    
    /**
     * 5 files with 10 calls each; the divisor is 10 to match the inner loop count.
     */
    public void testMtreeNull() throws Exception{
    	PrintWriter out = new PrintWriter((new BufferedWriter(new FileWriter("D:\\1222\\MtreeNullQuery.txt"))));
    	long start = 0;
    	long end = 0;
    	for(int j = 1; j <= 5; j++){
    		out.println("==================================Mtree + Null " + j + "=======================================================");
    		ResultList resultList = null;
    		start = System.currentTimeMillis();
	    	for(int i = 0; i < 10; i++){
	    		long a1 = System.currentTimeMillis();
	    		resultList = searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml2/testMtreeNullQuery"+j+".xml")));
	    		long a2 = System.currentTimeMillis();
	    	}
	    	end = System.currentTimeMillis();
	    	out.println("Average Total time is " + (end - start) / 10);
	    	out.println("The items is : "+ resultList.getIdList().size());
    	}
    	out.close();
    }
    
    /**
     * 5 files with a single call each, so the reported "average" is just the elapsed time of that
     * one call.
     */
    public void testBtreeNull() throws Exception{
    	PrintWriter out = new PrintWriter((new BufferedWriter(new FileWriter("D:\\1222\\BtreeNullQuery.txt"))));
    	long start = 0;
    	long end = 0;
    	for(int j = 1; j <= 5; j++){
    		out.println("==================================Btree + Null " + j + "=======================================================");
    		ResultList resultList = null;
    		start = System.currentTimeMillis();
	    	for(int i = 0; i < 1; i++){
	    		long a1 = System.currentTimeMillis();
	    		resultList = searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml2/testBtreeNullQuery"+j+".xml")));
	    		long a2 = System.currentTimeMillis();
	    	}
	    	end = System.currentTimeMillis();
	    	// Dividing by 1 keeps the same report format as the other methods; the value equals
	    	// end minus start.
	    	out.println("Average Total time is " + (end - start) / 1);
	    	out.println("The items is : "+ resultList.getIdList().size());
    	}
    	out.close();
    }
    
    /**
     * Runs setUp, then starts one background thread that times a single query; main returns while
     * that thread is still running, and none of the test methods is called from here.
     */
    public static void main(String[] args) throws Exception{
    	TestSearchEnginePerformance.setUp();
    	// start, not run, is used, so the query executes on the new thread, and addthread records
    	// that thread rather than the main thread.
    	new TestSearchEnginePerformance().start();
    }
}
