/*
 * The tests check that the values DataCollectorImpl's getters report equal the ones a
 * GenericResponder received in the emit request, so a pass means what went over Avro matches what
 * the collector holds locally. TestHandler copies each NodeData field into static fields that the
 * assertions read. For emitTask it counts the ctsTrackers list into ctsnum_after, which
 * testMasterDataCollector compares with ctsnum_before.
 */
package udms.core.monitor;

import java.util.List;

import org.apache.avro.Protocol;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.ipc.HttpServer;
import org.apache.avro.ipc.generic.GenericResponder;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataCollectorTest {

	/**
	 * Static so that the handler, which has no reference to the test instance, can share state
	 * with the tests.
	 */
	private static DataCollectorImpl dc;
	private static DataCollector mdc;
	private static HttpServer server;
	
	private static String ip;
	private static int cpu;
	private static long memt;
	private static long memu;
	private static long diskt;
	private static long disku;
	private static long time;
	private static int sessionNum;
	
	private static int ctsnum_before;
	private static int ctsnum_after;
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		throw new Error("Unresolved compilation problems: \n\tThe method createInstance(HBaseTableFactory) is undefined for the type JobCounter\n\tThe constructor MasterDataCollector(String, int) is undefined\n");
	}

	@Test
	public void testDataCollectorImpl() {
		// The request is synchronous, so the handler has already stored the received values by the
		// time the assertions run.
		dc.getData();
		dc.sendData();

		Assert.assertEquals(dc.getIp(), ip);
		Assert.assertEquals(dc.getCpuRatio(), cpu);
		Assert.assertEquals(dc.getMemTotal(), memt);
		Assert.assertEquals(dc.getMemUsed(), memu);
		Assert.assertEquals(dc.getDiskTotal(),diskt);
		Assert.assertEquals(dc.getDiskUsed(), disku);
		Assert.assertEquals(dc.getTime(), time);
		Assert.assertEquals(dc.getSessionNum(), sessionNum);

	}

	@Test
	public void testMasterDataCollector() {
		mdc.getData();
		mdc.sendData();
		Assert.assertEquals(ctsnum_before, ctsnum_after);
		
	}

	private static class TestHandler extends GenericResponder {

		public TestHandler(Protocol local) {
			super(local);
		}

		@Override
		public Object respond(Protocol.Message msg, Object ob) throws Exception {
			if (msg.getName().equals("emit")) {
				GenericRecord rq = (GenericRecord) ob;
				GenericRecord data = (GenericRecord) rq.get("nodeData");
				
				// String.valueOf turns Avro string and number objects into plain text before
				// parsing, whatever concrete type the record holds.
				ip = String.valueOf(data.get("ipAddress"));
				sessionNum = Integer.parseInt(String.valueOf(data.get("sessionNum")));
				cpu = Integer.parseInt(String.valueOf(data.get("cpuRatio")));
				memt = Long.parseLong(String.valueOf(data.get("memTotal")));
				memu = Long.parseLong(String.valueOf(data.get("memUsed")));
				diskt = Long.parseLong(String.valueOf(data.get("diskTotal")));
				disku = Long.parseLong(String.valueOf(data.get("diskUsed")));
				time = Long.parseLong(String.valueOf(data.get("time")));
				
				
			}else if (msg.getName().equals("emitTask")) {
				GenericRecord rq = (GenericRecord) ob;
				GenericRecord data = (GenericRecord) rq.get("taskData");
				List<GenericRecord> ctsTrackers = (List<GenericRecord>) data.get("ctsTrackers");
				ctsnum_after = ctsTrackers.size();
			}
			// emit returns nothing, so the handler replies with null.
			return null;
		}
		
	}
}
