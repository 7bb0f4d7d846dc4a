/*
 * JUnit timing harness for distributed search: a static block finds the master's address in
 * ZooKeeper and builds a DLuceneClient, then test runs a fixed list of Lucene queries ten times
 * over. Each query call times a hit count plus a top-50 search against the same index list and
 * prints every hit's location fields. The static sumtime accumulates across all calls, so the
 * final log reflects every pass since class load.
 */
package udms.core.DIndex.search;

import java.io.File;

import org.I0Itec.zkclient.ZkClient;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.DIndex.client.DClientNodeSelection;
import udms.core.DIndex.dexception.DIndexException;
import udms.core.DIndex.index.impl.lucene.DLuceneClient;
import udms.core.DIndex.index.impl.lucene.Hit;
import udms.core.DIndex.index.impl.lucene.Hits;
import udms.core.DIndex.util.DIndexConfiguration;

public class StartQuery {
	
	private static Logger logger = Logger.getLogger(StartQuery.class);
	
	private static DLuceneClient client;

	private static String[] indexNames = {"Index_1"};
	
	private static DIndexConfiguration dconf;  
	static {
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		ZkClient zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);
		// The master node's data is stored as a string whose part before the first underscore is
		// taken as the host address.
		String ip = zkClient.readData("/udms/dindex/master").toString();
		ip = ip.split("_")[0];
		// Port 6456 is hard-coded and matches the port suffix StartSearchServer writes into the
		// node2shards paths.
		DClientNodeSelection selection = new DClientNodeSelection(ip, 6456);
		client = new DLuceneClient(selection, dconf);
	}
	
	private static String[] querys = new String[]{
		"content:时尚",
		"content:爱", 
		"content:中国", 
		"content:体育", 
		"content:苹果", 
		"content:手机", 
		"content:篮球", 
		"content:女人", 
		"content:化妆品"
	};
	
	private static double sumtime = 0;
	
	public void query(int times, String queryString) throws ParseException, DIndexException {
		logger.debug("=====================================");
		logger.debug("           start query(" + times + ") ");
		logger.debug("=====================================");
		// The default field is empty, so every query string must name its field explicitly, as the
		// "content:" prefixes above do.
		Query query = new QueryParser(Version.LUCENE_30, "", new StandardAnalyzer(Version.LUCENE_30)).parse(queryString);
		// The timed span covers both the count call and the top-50 search, so the reported time is
		// their sum.
		long start = System.currentTimeMillis();
		int hitsSize = client.count(query, indexNames);
		Hits hits = client.search(query, indexNames, 50);
		long end = System.currentTimeMillis();
		// Milliseconds are converted to seconds, e.g. 1500 ms becomes 1.5.
		double time = (end - start) / 1000.0;
		logger.info("<<<<<<<<<" + hitsSize + " Hits found in " + time + "sec.>>>>>>>>>>>>>>");
		sumtime += time;
		for (Hit hit : hits.getHits()) {
			System.out.println(hit.getDocId()+" , "+
			hit.getNode()+" , "+
			hit.getScore()+" , "+
			hit.getShard()+", "+
			hit.getCdsId());
		}
	}
	
	@Test
	public void test() {
		for (int j = 0; j < 10; j++) {
			for (int i = 0; i < querys.length; i++) {
				try {
					// i + 1 is only a label in the log banner, not a parameter of the search.
					query(i + 1, querys[i]);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (DIndexException e) {
					e.printStackTrace();
				}
			}
		}
		// Dividing by the 10 outer passes gives the average time for one full pass over all nine
		// queries, not a per-query figure.
		logger.info("Total cost time is: " + sumtime/10);
	}
}
