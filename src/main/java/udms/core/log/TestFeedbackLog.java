/*
 * Checks that the query feedback log keeps and returns recent entries: setup connects an
 * HBaseTableFactory, the test appends N keyword and id lists through a QueryFeedbackLogManager and
 * then asks it for the latest k. setup must run first, because the manager is built from the
 * factory it sets.
 */
package udms.core.log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

import udms.core.log.impl.QueryFeedbackLog;
import udms.core.log.impl.QueryFeedbackLogManager;
import udms.core.repository.api.CDSId;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.utils.HBaseTableFactory;

public class TestFeedbackLog {

	static Logger logger = Logger.getLogger(TestFeedbackLog.class);
	private static int N=10;
	private static int k=5;
	private HBaseTableFactory tableFactory;
	
	public void setup(){
		tableFactory = null;
		try {
			tableFactory = new HBaseTableFactory("172.20.1.1", "2181");
		} catch (MasterNotRunningException e) {
			e.printStackTrace();
		} catch (ZooKeeperConnectionException e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void appendFeedbackLogTest() throws IOException{ 
		setup();
		QueryFeedbackLogManager queryFBLogManager =  new QueryFeedbackLogManager(tableFactory);
		IdGeneratorImpl idGenerator = new IdGeneratorImpl();
		int i,j;
		// Round i appends i keywords and one new CDSId for each even j, so round 5 gives keyword0
		// to keyword4 and ids for j = 0, 2 and 4.
		for(i=1;i<=N;i++){
			List<String> kws = new ArrayList<String>();
			List<CDSId> ids = new ArrayList<CDSId>();
			for(j=0;j<i;j++){
				kws.add("keyword"+j);
				if(j%2 == 0){
					ids.add(idGenerator.newCDSId());
				}
			}
			queryFBLogManager.append(kws, ids);
		}
		
		// With N = 10 appends and k = 5 there are more entries than asked for, so exactly 5 are
		// expected back.
		List<QueryFeedbackLog> logs = queryFBLogManager.getLatestLog(k);
		Assert.assertEquals(logs.size(), k);
	}
}
