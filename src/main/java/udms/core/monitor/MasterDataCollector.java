/*
 * Every 5 seconds this pushes a snapshot of job progress counters and worker slot usage from the
 * task master to a remote monitor, using Avro generic RPC over HTTP. The constructor builds the
 * target URL and starts a timer whose task calls sendData. The constructor loads the protocol only
 * after scheduling the timer, but the first run is delayed by 5000 ms. Each sendData call nests
 * counters by CTS name, then by collection, then by definition into a TaskData record. It also
 * builds one WorkerData record per node, keyed by address, and sends both in a single "emitTask"
 * request.
 */
package udms.core.monitor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.avro.Protocol;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.Transceiver;
import org.apache.avro.ipc.generic.GenericRequestor;
import org.apache.log4j.Logger;

import udms.core.process.master.api.TaskMaster;
import udms.core.process.monitor.CollectionCounter;
import udms.core.process.monitor.Counter;
import udms.core.process.monitor.CtsCounter;
import udms.core.process.monitor.JobCounter;
import udms.core.process.scheduler.api.NodeScheduler;
import udms.core.utils.AvroUtils;

public class MasterDataCollector implements DataCollector {

	private JobCounter jobCounter;
	private TaskMaster taskMaster;
	private String url;
	private Timer timer;
	private Protocol protocol;
	static Logger logger = Logger.getLogger(MasterDataCollector.class);

	public MasterDataCollector(String ip, int port, TaskMaster taskMaster, JobCounter jobCounter) {
		this.taskMaster = taskMaster;
		this.jobCounter = jobCounter;
		// The target holds only the scheme, the host and the port, with no path.
		this.url = new StringBuilder("http://").append(ip).append(":").append(String.valueOf(port)).toString();
		timer = new Timer();
		// The first run comes after 5000 ms and then every 5000 ms at a fixed rate, so a late run
		// is followed by catch-up runs.
		timer.scheduleAtFixedRate(new CollectTask(), 5000, 5000);
		protocol = AvroUtils.getProtocol("scripts/Data.avpr");
	}

	/**
	 * Nothing is collected here; sendData reads the counters and nodes directly each time it runs.
	 */
	@Override
	public void getData() {
		
	}

	
	@Override
	public void sendData() {	
		GenericRecord taskData = new GenericData.Record(protocol.getType("TaskData"));
		
		// The size is only an initial capacity; one CtsCounter record is added per entry of the
		// job counter map.
		List<GenericRecord> ctsTrackers = new ArrayList<GenericRecord>(jobCounter.getCounters().size());
		for(Map.Entry<String, CtsCounter> ctsCounterEntry : jobCounter.getCounters().entrySet()) {
			GenericRecord ctsCounter = new GenericData.Record(protocol.getType("CtsCounter"));			
			ctsCounter.put("ctsName", ctsCounterEntry.getKey());
	
			List<GenericRecord> trackers = new ArrayList<GenericRecord>();
			// Each CtsCounter is iterated as a sequence of CollectionCounter objects, one tracker
			// record each.
			Iterator<CollectionCounter> i = ctsCounterEntry.getValue().iterator(); 
			
			while(i.hasNext()) {
				CollectionCounter cCounter = i.next();
				GenericRecord collectionCounter = new GenericData.Record(protocol.getType("CollectionCounter"));
				collectionCounter.put("collectionId", cCounter.getCounterKey());
				List<GenericRecord> counters = new ArrayList<GenericRecord>(cCounter.getCounters().size());				
				// One Counter record is made per definition id, copying the completed, running,
				// crashed and worker counts as they are at this moment.
				for(Map.Entry<String, Counter> c : cCounter.getCounters().entrySet()) {
					GenericRecord counter = new GenericData.Record(protocol.getType("Counter"));
					counter.put("definitionId", c.getKey());
					counter.put("numCompleted", c.getValue().getCompleted());
					counter.put("numRunning", c.getValue().getRunning());
					counter.put("numCrashed", c.getValue().getCrashed());
					counter.put("numWorker", c.getValue().getWorkerNum());					
					counters.add(counter);
				}
				collectionCounter.put("counters", counters);
				trackers.add(collectionCounter);
			}
			ctsCounter.put("trackers", trackers);
			ctsTrackers.add(ctsCounter);
		}
		taskData.put("ctsTrackers", ctsTrackers);	
		
		Map<String, GenericRecord> workerData = new HashMap<String, GenericRecord>(taskMaster.getNodes().size());
		Iterator<NodeScheduler> i = taskMaster.getNodes().iterator();
		while(i.hasNext()) {
			NodeScheduler ns = i.next();
			GenericRecord wd = new GenericData.Record(protocol.getType("WorkerData"));
			// For example, with 8 max spots and 3 left spots, assigned is 5; with 2 allocated,
			// active is 8 - 2 = 6, and top is 8.
			wd.put("assigned", ns.getMaxSpotsNum() - ns.getLeftSpotsNum());
			wd.put("active", ns.getMaxSpotsNum() - ns.getAllocatedNum());
			wd.put("top", ns.getMaxSpotsNum());
			// Nodes are keyed by address, so two nodes with the same address leave only the later
			// one in the map.
			workerData.put(ns.getAddress(), wd);
		}

		// The request record's schema is taken from the emitTask message, so its field names must
		// match "taskData" and "workerData".
		GenericRecord data = new GenericData.Record(protocol.getMessages().get("emitTask").getRequest());
		data.put("taskData", taskData);
		data.put("workerData", workerData);

		Transceiver t = null;
		try {
			t = new HttpTransceiver(new URL(url));
		} catch (MalformedURLException e) {
			logger.warn(e.getMessage());
		}
		// An IOException from the request is logged as a warning and not rethrown, so the timer
		// keeps firing on later periods.
		try {
			GenericRequestor requestor = new GenericRequestor(protocol, t);
			requestor.request("emitTask", data);
		} catch (IOException e) {
			logger.warn(e.getMessage());
		} 
		// A new transceiver is opened for each send and closed here after the request, whether or
		// not the request succeeded.
		try {
			t.close();
		} catch (IOException e) {
			logger.warn(e.getMessage());
		}
	}


	/**
	 * It runs on the Timer's own thread, so sendData runs there and not on the thread that built
	 * the collector.
	 */
	private class CollectTask extends TimerTask {
		public CollectTask() {
			
		}

		@Override
		public void run() {
			sendData();
		}
	}

}
