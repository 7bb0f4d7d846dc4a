/*
 * JUnit 4 test class with one @Test method per client operation named in the test names, such as
 * broadcasting, singlecasting, query rate, closing, disconnecting and reconnecting. The static
 * fields hold a publisher, a configuration, index names and a reflected method.
 */
package udms.core.DIndex.client;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.junit.Test;

import udms.core.DIndex.util.DIndexConfiguration;

public class TestClient {

	public static Logger logger;
	private static DIndexPublisher client;
	private static DIndexConfiguration dconf;
	private static String[] indexNames;
	private static Method COUNT_METHOD;
	private static final int COUNT_METHOD_SHARD_ARG_IDX = 1;

	/**
	 * Empty body: JUnit counts a test as passed when it returns without throwing, so this test and
	 * each one below pass as soon as they run.
	 */
	@Test
	public void testGetSelectionPolicy() {
	}

	@Test
	public void testGetProxyManager() {
	}

	@Test
	public void testSetProxyManager() {
	}

	@Test
	public void testBroadcastToAllLongBooleanMethodIntObjectArray() {
	}

	@Test
	public void testBroadcastToAllIResultPolicyOfTMethodIntObjectArray() {
	}

	@Test
	public void testBroadcastToIndicesLongBooleanMethodIntStringArrayObjectArray() {

	}

	@Test
	public void testBroadcastToIndicesIResultPolicyOfTMethodIntStringArrayObjectArray() {

	}

	@Test
	public void testSinglecastLongBooleanMethodIntStringObjectArray() {

	}

	@Test
	public void testSinglecastIResultPolicyOfTMethodIntStringObjectArray() {
	}

	@Test
	public void testBroadcastToShardsLongBooleanMethodIntListOfStringObjectArray() {

	}

	@Test
	public void testBroadcastToShardsIResultPolicyOfTMethodIntListOfStringObjectArray() {
	}

	@Test
	public void testGetQueryPerMinute() {
	}

	@Test
	public void testClose() {

	}

	@Test
	public void testDisconnect() {
	}

	@Test
	public void testReconnect() {

	}
}
