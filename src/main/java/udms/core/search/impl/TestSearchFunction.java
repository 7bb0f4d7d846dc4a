/*
 * Sends query documents read from XML files to a shared SearchEngine_Impl and reports what comes
 * back. setUp must run before anything else: it loads the bean container from conf/test.xml, takes
 * the repository, task model, plugin pool and type manager from it, starts the task model and
 * plugin pool, and builds the single static engine that every other method calls. The timing
 * methods run each numbered query file many times and write the average milliseconds per call and
 * the returned id count to a text file. The aggregate methods run one query per case and record
 * getFunctionResult, the ordering method lists returned ids, and the view methods print
 * getViewFeatures. run lets several threads time the same query at once, each registering in a
 * shared set while it works.
 */
package udms.core.search.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.log4j.Logger;

import udms.core.plugins.impl.BasePluginPool;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.process.taskproducer.api.TaskProducer;
import udms.core.repository.api.CDSId;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.repository.impl.ServerRepository;
import udms.core.search.api.ResultList;
import udms.core.server.ServerBeansContainer;

/**
 * Extends Thread so that several instances can be started together against the one static engine;
 * all engine and component state is static, so every instance and thread shares it.
 */
public class TestSearchFunction extends Thread {

	public QueryTree qTree = new QueryTree();
	public QueryTree domTree = new QueryTree();
	ResultList rList = new ResultList();
	/**
	 * Static and shared by every instance and thread; it stays null until setUp assigns it, so
	 * calling run or any test method before setUp fails with a NullPointerException at the first
	 * service call.
	 */
	static SearchEngine_Impl searchEngine = null;
	
	/**
	 * These four components are filled only by setUp, which takes them from ServerBeansContainer,
	 * and all four are passed into the engine's constructor.
	 */
	private static BaseTaskModel taskModel;
	private static BasePluginPool pluginPool;
	private static BaseTypeManager typeManager = null;
	private static ServerRepository repository = null;
	  public static TaskProducer taskProducer = null;
	
	/**
	 * Holds the threads that are inside run at this moment; HashSet is not thread-safe, so every
	 * access goes through addthread or removethread, which lock on the set itself.
	 */
	private static Set<Thread> threads=new HashSet<Thread>();
	
	private static Logger logger = Logger.getLogger(TestSearchFunction.class);
	
/**
 * The order here is required: the container is initialized before any getter reads from it, and
 * the task model and plugin pool are started before the engine is built on them. Each cast to a
 * concrete class throws ClassCastException if the configuration supplies a different
 * implementation, and any exception leaves searchEngine null.
 */
public static void setUp() throws InterruptedException, MasterNotRunningException, ZooKeeperConnectionException, IOException
{
	// The configuration path is relative, so it resolves against the process's working directory.
	ServerBeansContainer.initialize("conf/test.xml");

	repository = (ServerRepository) ServerBeansContainer.getRepository();
	
    taskModel = (BaseTaskModel) ServerBeansContainer.getTaskModel();
    // Started here, and only the task model and plugin pool are started; the repository and type
    // manager are used as the container returns them.
    taskModel.start();
    logger.info("taskModel started");
    
      pluginPool = (BasePluginPool) ServerBeansContainer.getPluginPool();
      pluginPool.start();
      logger.info("pluginpool started");
	
	  typeManager = (BaseTypeManager) ServerBeansContainer.getTypeManager();

	 // Assigned last, so searchEngine is non-null only when every earlier step in setUp has
	 // succeeded.
	 searchEngine = new SearchEngine_Impl(taskModel,pluginPool,typeManager,repository);
}
/**
 * Times a single service call on the first Solr query file and prints the elapsed milliseconds
 * next to this thread's toString, so output from concurrent threads can be told apart.
 */
@Override
public void run()
{
	try
	{

		// Registration sits inside the try, so the finally block removes the thread on both
		// success and failure and the set only ever holds threads that are still mid-run.
		addthread(this);
		InputStream in;
		// The start time is taken before the file is opened, so the printed figure covers opening
		// the file as well as the service call.
		long s1 = System.currentTimeMillis();
		in = new FileInputStream(new File("test/udms/core/search/impl/performancexml/testSolrQuery1.xml"));
		
		searchEngine.service(in);
		long s2 = System.currentTimeMillis();
		System.out.println(this+"----"+(s2-s1)+" ms");
	}
	catch (Exception e)
	{
		e.printStackTrace();
		// Only the message is carried into the RuntimeException, not the cause, so the stack trace
		// printed on the line above is the only record of where the failure began; the exception
		// then ends this thread.
		throw new RuntimeException(e.getMessage());
	}
	
	finally
	{

		// Runs whether service returned or threw, which keeps the set in step with the threads
		// actually working.
		removethread(this);
	}
}
/**
 * Locks on the set itself, the same lock removethread uses; adding a thread that is already
 * present leaves a single entry.
 */
static void addthread(Thread thread)
{
	synchronized(threads)
	{
		threads.add(thread);
	}
}
/**
 * Locks on the same set as addthread; removing a thread that is not in the set does nothing.
 */
static void removethread(Thread thread)
{
	synchronized(threads)
	{
		threads.remove(thread);
	}
}

	/**
	 * For each of the eight Solr query files, calls service 100 times, then writes the average
	 * time per call and the id count from the final call. The writer is closed in finally, so its
	 * buffered lines are flushed even when a query throws.
	 */
	public void testSolr() throws Exception{
		// Output goes through a BufferedWriter, so the text reaches the file only when the writer
		// is flushed, which happens at close.
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\1222\\SolrQuery.txt")));
		try {
		long start = 0;
		long end = 0;
		// j picks the file suffix, testSolrQuery1.xml through testSolrQuery8.xml, and each file
		// gets its own header line and timing block.
		for (int j = 1; j <= 8; j++) {
			out.println("==================================Solr "+j+"=======================================================");
			ResultList resultList =null;
			// start is reset for every file, so each average covers only that file's 100 calls.
			start = System.currentTimeMillis();
			// The timed window also covers opening a fresh FileInputStream on every pass, not just
			// the search.
			for (int i = 0; i < 100; i++)
			{
				long s1 = System.currentTimeMillis();
				resultList = searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml/testSolrQuery"+j+".xml")));
				long s2 = System.currentTimeMillis();
			}
			end = System.currentTimeMillis();
			// Integer division truncates: a total of 1234 ms over 100 calls is written as 12.
			out.println("Average Total time is " + (end - start) / 100);
			// resultList holds whatever the last of the 100 calls returned, so the count is taken
			// from that call alone.
			out.println("The items is : "+resultList.getIdList().size());
		}

		} finally {
		out.close();
		}
	}

	/**
	 * Same timing pattern as testSolr over twelve B-tree query files, 100 calls each, with the
	 * average and the last call's id count written to its own file.
	 */
	public void testBtree() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\1222\\BtreeQuery.txt")));
		long start = 0;
		long end = 0;
		for (int j = 1; j <= 12; j++) {
			out.println("==================================BTree "+j+"=======================================================");
			ResultList resultList =null;
			start = System.currentTimeMillis();
			for (int i = 0; i < 100; i++)
			{
				long s1 = System.currentTimeMillis();
				resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml/testBtreeQuery"+j+".xml")));
				long s2 = System.currentTimeMillis();
			}
			end = System.currentTimeMillis();
			// The divisor 100 has to match the loop bound above, or the written figure is no
			// longer a per-call average.
			out.println("Average Total time is " + (end - start) / 100);  
			out.println("The items is : "+resultList.getIdList().size());
		}

		out.close();


	}
	/**
	 * Same timing pattern over eleven M-tree query files, testMtreeQuery1.xml to
	 * testMtreeQuery11.xml, 100 calls each.
	 */
	public void testMtree() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\1222\\MtreeQuery.txt")));
		long start = 0;
		long end = 0;
		for (int j = 1; j <= 11; j++) {
			out.println("==================================MTree "+j+"=======================================================");
			ResultList resultList =null;
			start = System.currentTimeMillis();
			for (int i = 0; i < 100; i++)
			{
				long s1 = System.currentTimeMillis();
				resultList =searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml/testMtreeQuery"+j+".xml")));
				long s2 = System.currentTimeMillis();
			}
			end = System.currentTimeMillis();
			out.println("Average Total time is " + (end - start) / 100);  
			out.println("The items is : "+resultList.getIdList().size());
		}

		out.close();


	}
	/**
	 * Times six temphave files with 15 calls each instead of 100, so the average is divided by 15.
	 */
	public void testHave() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\1222\\HaveQuery.txt")));
		long start = 0;
		long end = 0;
		for (int j = 1; j <= 6; j++) {
			out.println("==================================Have "+j+"=======================================================");
			ResultList resultList=null;
			start = System.currentTimeMillis();
			for (int i = 0; i < 15; i++)
			{
				long s1 = System.currentTimeMillis();
				resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml/temphave"+j+".xml")));
				long s2 = System.currentTimeMillis();
			}
			end = System.currentTimeMillis();
			// The divisor 15 matches the loop bound; for example, a total of 300 ms is written as
			// 20.
			out.println("Average Total time is " + (end - start) / 15); 
			out.println("The items is : "+resultList.getIdList().size());
		}

		out.close();


	}

	/**
	 * Times six tempnull files with 15 calls each and writes the per-call average and the last
	 * result's id count.
	 */
	public void testNull() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\1222\\NullQuery.txt")));
		long start = 0;
		long end = 0;
		for (int j = 1; j <= 6; j++) {
			out.println("==================================Null "+j+"=======================================================");
			ResultList resultList=null;
			start = System.currentTimeMillis();
			for (int i = 0; i < 15; i++)
			{
				long s1 = System.currentTimeMillis();
				resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml/tempnull"+j+".xml")));
				long s2 = System.currentTimeMillis();
			}
			end = System.currentTimeMillis();
			out.println("Average Total time is " + (end - start) / 15);
			out.println("The items is : "+resultList.getIdList().size());
		}

		out.close();


	}

	/**
	 * Times four tempcount files with 15 calls each, and also prints "Count j" to standard output
	 * before and after each file's calls as a progress marker.
	 */
	public void testCount() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\1222\\CountQuery.txt")));
		long start = 0;
		long end = 0;
		for (int j = 1; j <= 4; j++) {
			out.println("==================================Count "+j+"=======================================================");
			System.out.println("Count "+j);
			ResultList resultList=null;
			start = System.currentTimeMillis();
			for (int i = 0; i < 15; i++)
			{
				long s1 = System.currentTimeMillis();
				resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml/tempcount"+j+".xml")));
				long s2 = System.currentTimeMillis();
			}
			System.out.println("Count "+j);
			end = System.currentTimeMillis();
			out.println("Average Total time is " + (end - start) / 15);
			out.println("The items is : "+resultList.getIdList().size());
		}

		out.close();


	}

	
	
	
	/**
	 * From here on the query files come from the performancexml2 directory; this method times six
	 * combined Solr and B-tree queries at 100 calls each.
	 */
	public void testSolrBtree() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\1222\\SolrBtreeQuery.txt")));
		long start = 0;
		long end = 0;
		for (int j = 1; j <= 6; j++) {
			out.println("==================================Solr + Btree "+j+"=======================================================");
			ResultList resultList=null;
			start = System.currentTimeMillis();
			for (int i = 0; i < 100; i++)
			{
				long s1 = System.currentTimeMillis();
				resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml2/testSolrBtreeQuery"+j+".xml")));
				long s2 = System.currentTimeMillis();
			}
			end = System.currentTimeMillis();
			out.println("Average Total time is " + (end - start) / 100); 
			out.println("The items is : "+resultList.getIdList().size());
		}

		out.close();


	}
	

	/**
	 * Times six combined Solr and M-tree queries from performancexml2, 100 calls each, writing to
	 * its own output file.
	 */
	public void testSolrMtree() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\1222\\SolrMtreeQuery.txt")));
		long start = 0;
		long end = 0;
		for (int j = 1; j <= 6; j++) {
			out.println("==================================Solr + Mtree "+j+"=======================================================");
			ResultList resultList=null;
			start = System.currentTimeMillis();
			for (int i = 0; i < 100; i++)
			{
				long s1 = System.currentTimeMillis();
				resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml2/testSolrMtreeQuery"+j+".xml")));
				long s2 = System.currentTimeMillis();
			}
			end = System.currentTimeMillis();
			out.println("Average Total time is " + (end - start) / 100); 
			out.println("The items is : "+resultList.getIdList().size());
		}

		out.close();


	}
	

	/**
	 * Times three combined B-tree and M-tree queries, 100 calls each.
	 */
	public void testBtreeMtree() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\1222\\BtreeMtreeQuery.txt")));
		long start = 0;
		long end = 0;
		for (int j = 1; j <= 3; j++) {
			out.println("================================== Btree+Mtree "+j+"=======================================================");
			ResultList resultList=null;
			start = System.currentTimeMillis();
			for (int i = 0; i < 100; i++)
			{
				long s1 = System.currentTimeMillis();
				resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml2/testBtreeMtreeQuery"+j+".xml")));
				long s2 = System.currentTimeMillis();
			}
			end = System.currentTimeMillis();
			out.println("Average Total time is " + (end - start) / 100);  
			out.println("The items is : "+resultList.getIdList().size());
		}

		out.close();


	}
	
	/**
	 * Times six combined Solr and Null queries, 100 calls each.
	 */
	public void testSolrNull() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\1222\\SolrNullQuery.txt")));
		long start = 0;
		long end = 0;
		for (int j = 1; j <= 6; j++) {
			out.println("==================================Solr + Null "+j+"=======================================================");
			ResultList resultList=null;
			start = System.currentTimeMillis();
			for (int i = 0; i < 100; i++)
			{
				long s1 = System.currentTimeMillis();
				resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml2/testSolrNullQuery"+j+".xml")));
				long s2 = System.currentTimeMillis();
			}
			end = System.currentTimeMillis();
			out.println("Average Total time is " + (end - start) / 100);  
			out.println("The items is : "+resultList.getIdList().size());
		}

		out.close();


	}
	
	
	/**
	 * Times five combined M-tree and Null queries with only 10 calls each, so the divisor is 10.
	 */
	public void testMtreeNull() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\1222\\MtreeNullQuery.txt")));
		long start = 0;
		long end = 0;
		for (int j = 1; j <= 5; j++) {
			out.println("==================================Mtree + Null "+j+"=======================================================");
			ResultList resultList=null;
			start = System.currentTimeMillis();
			for (int i = 0; i < 10; i++)
			{
				long s1 = System.currentTimeMillis();
				resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml2/testMtreeNullQuery"+j+".xml")));
				long s2 = System.currentTimeMillis();
			}
			end = System.currentTimeMillis();
			out.println("Average Total time is " + (end - start) / 10);  
			out.println("The items is : "+resultList.getIdList().size());
		}

		out.close();


	}


	/**
	 * Times five combined B-tree and Null queries with a single call each; with a loop bound and
	 * divisor of 1, the written "average" is just that one call's duration.
	 */
	public void testBtreeNull() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\1222\\BtreeNullQuery.txt")));
		long start = 0;
		long end = 0;
		for (int j = 1; j <= 5; j++) {
			out.println("==================================Btree + Null "+j+"=======================================================");
			ResultList resultList=null;
			start = System.currentTimeMillis();
			for (int i = 0; i < 1; i++)
			{
				long s1 = System.currentTimeMillis();
				resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/performancexml2/testBtreeNullQuery"+j+".xml")));
				long s2 = System.currentTimeMillis();
			}
			end = System.currentTimeMillis();
			out.println("Average Total time is " + (end - start) / 1); 
			out.println("The items is : "+resultList.getIdList().size());
		}

		out.close();


	}

	
	/**
	 * Runs six sum queries in a fixed order: two with no filter, two with a string filter, and two
	 * that also filter on the summed column. For each it writes a label and the function result to
	 * the file and to standard output. The labels are fixed text only; the query actually run is
	 * whatever the named XML file holds.
	 */
	public void testSUM() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\12315\\SUMQuery.txt")));
		ResultList resultList=null;
			out.println("select sum(double1) from NoWhere");
			System.out.println("select sum(double1) from NoWhere");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testSumQuery.xml")));
			// Calling toString throws NullPointerException if the engine returns no function
			// result, while the println on the next line would just print "null".
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select sum(double2) from NoWhere");
			System.out.println("select sum(double2) from NoWhere");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testSumQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select sum(double1) from HaveWhere where string1 contain cccc");
			System.out.println("select sum(double1) from HaveWhere where string1 contain cccc");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testSumHaveWhereNoColumnQuery.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select sum(double2) from HaveWhere where string1 contain cccc");
			System.out.println("select sum(double2) from HaveWhere where string1 contain cccc");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testSumHaveWhereNoColumnQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select sum(double1) from HaveWhere where string1 contain cccc and double1 > 4");
			System.out.println("select sum(double1) from HaveWhere where string1 contain cccc and double1 > 4");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testSumHaveWhereContainColumnQuery.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select sum(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			System.out.println("select sum(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testSumHaveWhereContainColumnQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		out.close();


	}

	/**
	 * Same six-case layout as testSUM, using the avg query files, with output going to its own
	 * file.
	 */
	public void testAVG() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\12315\\AVGQuery.txt")));
		ResultList resultList=null;
			out.println("select avg(double1) from NoWhere");
			System.out.println("select avg(double1) from NoWhere");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testAvgQuery.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select avg(double2) from NoWhere");
			System.out.println("select avg(double2) from NoWhere");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testAvgQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select avg(double1) from HaveWhere where string1 contain cccc");
			System.out.println("select avg(double1) from HaveWhere where string1 contain cccc");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testAvgHaveWhereNoColumnQuery.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select avg(double2) from HaveWhere where string1 contain cccc");
			System.out.println("select avg(double2) from HaveWhere where string1 contain cccc");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testAvgHaveWhereNoColumnQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select avg(double1) from HaveWhere where string1 contain cccc and double1 > 4");
			System.out.println("select avg(double1) from HaveWhere where string1 contain cccc and double1 > 4");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testAvgHaveWhereContainColumnQuery.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select avg(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			System.out.println("select avg(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testAvgHaveWhereContainColumnQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		out.close();


	}


	/**
	 * Runs only the single max case that filters on the string and on double2, recording its
	 * function result.
	 */
	public void testMAX() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\12315\\MAXQuery.txt")));
		ResultList resultList=null;
			out.println("select max(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			System.out.println("select max(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testMaxHaveWhereContainColumnQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		out.close();


	}


	/**
	 * Same six cases as the other aggregates, but each query goes through serviceFile, and the
	 * writer is closed in finally so its buffered output is written even if a query throws.
	 */
	public void testMIN() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\12315\\MINQuery.txt")));
		try {
		ResultList resultList=null;
			out.println("select min(double1) from NoWhere");
			System.out.println("select min(double1) from NoWhere");
			// serviceFile closes its input stream before returning, so this result is read after
			// the file has been released.
			resultList=serviceFile("test/udms/core/search/impl/searchfunction_xml_relevance/testMinQuery.xml");
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select min(double2) from NoWhere");
			System.out.println("select min(double2) from NoWhere");
			resultList=serviceFile("test/udms/core/search/impl/searchfunction_xml_relevance/testMinQuery2.xml");
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select min(double1) from HaveWhere where string1 contain cccc");
			System.out.println("select min(double1) from HaveWhere where string1 contain cccc");
			resultList=serviceFile("test/udms/core/search/impl/searchfunction_xml_relevance/testMinHaveWhereNoColumnQuery.xml");
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select min(double2) from HaveWhere where string1 contain cccc");
			System.out.println("select min(double2) from HaveWhere where string1 contain cccc");
			resultList=serviceFile("test/udms/core/search/impl/searchfunction_xml_relevance/testMinHaveWhereNoColumnQuery2.xml");
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select min(double1) from HaveWhere where string1 contain cccc and double1 > 4");
			System.out.println("select min(double1) from HaveWhere where string1 contain cccc and double1 > 4");
			resultList=serviceFile("test/udms/core/search/impl/searchfunction_xml_relevance/testMinHaveWhereContainColumnQuery.xml");
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select min(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			System.out.println("select min(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			resultList=serviceFile("test/udms/core/search/impl/searchfunction_xml_relevance/testMinHaveWhereContainColumnQuery2.xml");
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		} finally {
		out.close();
		}


	}

	/**
	 * Opens the file, hands the stream to the engine and returns the engine's result unchanged;
	 * the finally block closes the stream whether service returns or throws. A missing file throws
	 * FileNotFoundException before service is reached.
	 */
	private ResultList serviceFile(String path) throws Exception {
		InputStream in = new FileInputStream(new File(path));
		try {
			return searchEngine.service(in);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Six count cases laid out like testSUM, each writing getFunctionResult to the COUNT output
	 * file and to standard output.
	 */
	public void testCOUNT() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\12315\\COUNTQuery.txt")));
		ResultList resultList=null;
			out.println("select count(double1) from NoWhere");
			System.out.println("select count(double1) from NoWhere");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountQuery.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select count(double2) from NoWhere");
			System.out.println("select count(double2) from NoWhere");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select count(double1) from HaveWhere where string1 contain cccc");
			System.out.println("select count(double1) from HaveWhere where string1 contain cccc");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountHaveWhereNoColumnQuery.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select count(double2) from HaveWhere where string1 contain cccc");
			System.out.println("select count(double2) from HaveWhere where string1 contain cccc");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountHaveWhereNoColumnQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select count(double1) from HaveWhere where string1 contain cccc and double1 > 4");
			System.out.println("select count(double1) from HaveWhere where string1 contain cccc and double1 > 4");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountHaveWhereContainColumnQuery.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select count(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			System.out.println("select count(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountHaveWhereContainColumnQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		out.close();


	}


	/**
	 * Six countstar cases in the same order as the other aggregate methods, recorded the same way.
	 */
	public void testCOUNTSTAR() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\12315\\COUNTSTARQuery.txt")));
		ResultList resultList=null;
			out.println("select countstar(double1) from NoWhere");
			System.out.println("select countstar(double1) from NoWhere");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountStarQuery.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select countstar(double2) from NoWhere");
			System.out.println("select countstar(double2) from NoWhere");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountStarQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select countstar(double1) from HaveWhere where string1 contain cccc");
			System.out.println("select countstar(double1) from HaveWhere where string1 contain cccc");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountStarHaveWhereNoColumnQuery.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select countstar(double2) from HaveWhere where string1 contain cccc");
			System.out.println("select countstar(double2) from HaveWhere where string1 contain cccc");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountStarHaveWhereNoColumnQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select countstar(double1) from HaveWhere where string1 contain cccc and double1 > 4");
			System.out.println("select countstar(double1) from HaveWhere where string1 contain cccc and double1 > 4");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountStarHaveWhereContainColumnQuery.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select countstar(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			System.out.println("select countstar(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountStarHaveWhereContainColumnQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		out.close();


	}
	
	/**
	 * Six countdistinct cases, unfiltered, string-filtered, and string-plus-column-filtered, for
	 * double1 and then double2.
	 */
	public void testCOUNTDISTINCT() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\12315\\COUNTDISTINCTQuery.txt")));
		ResultList resultList=null;
			out.println("select countdistinct(double1) from NoWhere");
			System.out.println("select countdistinct(double1) from NoWhere");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountDistinctQuery.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select countdistinct(double2) from NoWhere");
			System.out.println("select countdistinct(double2) from NoWhere");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountDistinctQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select countdistinct(double1) from HaveWhere where string1 contain cccc");
			System.out.println("select countdistinct(double1) from HaveWhere where string1 contain cccc");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountDistinctHaveWhereNoColumnQuery.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select countdistinct(double2) from HaveWhere where string1 contain cccc");
			System.out.println("select countdistinct(double2) from HaveWhere where string1 contain cccc");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountDistinctHaveWhereNoColumnQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select countdistinct(double1) from HaveWhere where string1 contain cccc and double1 > 4");
			System.out.println("select countdistinct(double1) from HaveWhere where string1 contain cccc and double1 > 4");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountDistinctHaveWhereContainColumnQuery.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		
		
			out.println("select countdistinct(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			System.out.println("select countdistinct(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testCountDistinctHaveWhereContainColumnQuery2.xml")));
			out.println(resultList.getFunctionResult().toString());
			System.out.println(resultList.getFunctionResult());
		out.close();
	
	
	}

	/**
	 * Six ordering cases; rather than a function result, each writes every CDSId from getIdList in
	 * the order the engine returned them, so the output shows the engine's ordering directly.
	 */
	public void testORDERBY() throws Exception{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("D:\\12315\\ORDERBYQuery.txt")));
		ResultList resultList=null;
			out.println("select orderby(double1) from NoWhere");
			System.out.println("select orderby(double1) from NoWhere");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testOrderByQuery.xml")));
			// Each id goes to standard output first and then to the file, one per line, under the
			// label written just above.
			for (CDSId s : resultList.getIdList()) 
			{
				System.out.println(s.toString());
				out.println(s.toString());
			}
		
		
			out.println("select orderby(double2) from NoWhere");
			System.out.println("select orderby(double2) from NoWhere");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testOrderByQuery2.xml")));
			for (CDSId s : resultList.getIdList()) 
			{
				System.out.println(s.toString());
				out.println(s.toString());
			}
		
		
			out.println("select orderby(double1) from HaveWhere where string1 contain cccc");
			System.out.println("select orderby(double1) from HaveWhere where string1 contain cccc");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testOrderByHaveWhereNoColumnQuery.xml")));
			for (CDSId s : resultList.getIdList()) 
			{
				System.out.println(s.toString());
				out.println(s.toString());
			}
		
		
			out.println("select orderby(double2) from HaveWhere where string1 contain cccc");
			System.out.println("select orderby(double2) from HaveWhere where string1 contain cccc");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testOrderByHaveWhereNoColumnQuery2.xml")));
			for (CDSId s : resultList.getIdList()) 
			{
				System.out.println(s.toString());
				out.println(s.toString());
			}
		
		
			out.println("select orderby(double1) from HaveWhere where string1 contain cccc and double1 > 4");
			System.out.println("select orderby(double1) from HaveWhere where string1 contain cccc and double1 > 4");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testOrderByHaveWhereContainColumnQuery.xml")));
			for (CDSId s : resultList.getIdList()) 
			{
				System.out.println(s.toString());
				out.println(s.toString());
			}
		
		
			out.println("select orderby(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			System.out.println("select orderby(double2) from HaveWhere where string1 contain cccc and double2 > 4");
			resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testOrderByHaveWhereContainColumnQuery2.xml")));
			for (CDSId s : resultList.getIdList()) 
			{
				System.out.println(s.toString());
				out.println(s.toString());
			}
		out.close();
	

	}
	
	
/**
 * Runs the view query and prints each string from getViewFeatures to standard output only; nothing
 * is written to a file.
 */
public void testVIEW() throws Exception{
	ResultList resultList=null;
		System.out.println("views");
		resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testViewQuery.xml")));
		for (String s : resultList.getViewFeatures()) 
		{
			System.out.println(s);
		}

}
/**
 * Runs the range query file and, like testVIEW, prints the view feature strings of the result to
 * standard output.
 */
public void testRange() throws Exception{
	ResultList resultList=null;
		System.out.println("range");
		resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testRangeQuery.xml")));
		for (String s : resultList.getViewFeatures()) 
		{
			System.out.println(s);
		}

}

/**
 * Runs the feedback query file and prints the resulting view feature strings to standard output.
 */
public void testFeedBack() throws Exception{
	ResultList resultList=null;
		System.out.println("feedback");
		resultList=searchEngine.service(new FileInputStream(new File("test/udms/core/search/impl/searchfunction_xml_relevance/testFeedBackQuery.xml")));
		for (String s : resultList.getViewFeatures()) 
		{
			System.out.println(s);
		}

}

/**
 * Calls setUp first because every test method relies on the static engine it builds, then runs
 * only testMAX and testMIN in that order. Any exception escapes main, so a failure in testMAX
 * means testMIN never runs.
 */
public static void main(String args[]) throws Exception
{
	setUp();
	
	TestSearchFunction instance = new TestSearchFunction();
	instance.testMAX();
	instance.testMIN();

}

}
