/*
 * Checks against a live HBase that two appended query-feedback entries come back from
 * getLatestLog(2) in the order they were appended, with their keyword lists and feedback ids
 * intact.
 */
package udms.core.log.impl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import udms.core.repository.api.CDSId;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.utils.HBaseTableFactory;

/**
 * Needs HBase with its ZooKeeper on 127.0.0.1:2181; appends to table QueryFBLog.
 */
public class QueryFeedbackLogManagerTest {

	@Test
	public void appendedLogsAreReadBackNewestLast() throws Exception {
		QueryFeedbackLogManager manager = new QueryFeedbackLogManager(new HBaseTableFactory("127.0.0.1", "2181"));
		IdGeneratorImpl ids = new IdGeneratorImpl();
		CDSId id = ids.newCDSId();
		// The first entry has no feedback ids. The second carries one fresh id, which is compared
		// by its string form.
		manager.append(Arrays.asList("first"), Arrays.<CDSId>asList());
		manager.append(Arrays.asList("red", "car"), Arrays.asList(id));

		List<QueryFeedbackLog> logs = manager.getLatestLog(2);
		assertEquals(2, logs.size());
		assertEquals(Arrays.asList("first"), logs.get(0).getKeywordList());
		assertEquals(Arrays.asList("red", "car"), logs.get(1).getKeywordList());
		assertEquals(id.toString(), logs.get(1).getFeedbackIdList().get(0).toString());
	}
}
