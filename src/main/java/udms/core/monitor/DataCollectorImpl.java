/*
 * getData refreshes the fields from three scripts under scripts/, the local host address, the
 * session count and the clock. sendData copies those fields into a NodeData record, wraps it in an
 * emit request built from the Avro protocol in scripts/Data.avpr, and posts it to the master URL.
 * start launches Timethread, which repeats getData, then sendData, then a sleep. Collection and
 * send failures are logged, and fields whose script failed keep their previous values.
 */
package udms.core.monitor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.avro.Protocol;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.Transceiver;
import org.apache.avro.ipc.generic.GenericRequestor;
import org.apache.log4j.Logger;

import udms.core.udbc.session.api.SessionManager;
import udms.core.utils.AvroUtils;

/**
 * Collects the node status in a background thread and sends it to the master
 * over Avro HTTP at a fixed interval.
 */
public class DataCollectorImpl implements DataCollector {
	/**
	 * Measured in seconds; multiplied by 1000 for Thread.sleep, so the default 3 gives a 3000 ms
	 * pause.
	 */
	private int interval = 3;							//间隔
	private String url;
	private String ipAddress;
	private int cpuRatio;
	private long memTotal;
	private long memUsed;
	private long diskTotal;
	private long diskUsed;
	private int sessionNum;
	private long timeInfo;
	private Thread thread;
	private SessionManager sessionManager;
	private Protocol protocol;
	private String proPath = "scripts/Data.avpr";
	private Transceiver t;
	private GenericRequestor requestor;

	static Logger logger = Logger.getLogger(DataCollectorImpl.class);

	public DataCollectorImpl(String ip, int port, SessionManager sessionManager) {
		this.url = "http://" + ip + ":" + String.valueOf(port);
		this.sessionManager = sessionManager;
		// The thread is created here but runs only after start(); calling start a second time
		// throws IllegalThreadStateException.
		thread = new Thread(new Timethread(),
				"DataCollector Thread");
		protocol = AvroUtils.getProtocol(proPath);
		// Construction failures are only logged, so the constructor always returns even when the
		// transceiver or requestor could not be built.
		try {
			t = new HttpTransceiver(new URL(url));
		} catch (MalformedURLException e) {
			logger.warn(e.getMessage());
		}
		try {
			requestor = new GenericRequestor(protocol, t);
		} catch (IOException e) {
			logger.warn(e.getMessage());
		}

	}
	
	public void start()
	{
		thread.start();
	}

	public void setTime(int interval) {
		this.interval = interval;
	}

	@Override
	public void getData() {
		getIpInfo();
		getCPUInfo();
		getMemInfo();
		getDiskInfo();
		getSessionInfo();
		getTimeInfo();
	}

	@Override
	public void sendData() {

		// Field names put below must match the NodeData schema in the protocol file.
		GenericRecord requestData = new GenericData.Record(
				protocol.getType("NodeData"));
		requestData.put("ipAddress", ipAddress);
		/*
		 * If DataCollector is running, status is 1.
		 */
		requestData.put("status", 1);
		requestData.put("cpuRatio", cpuRatio);
		requestData.put("memTotal", memTotal);
		requestData.put("memUsed", memUsed);
		requestData.put("diskTotal", diskTotal);
		requestData.put("diskUsed", diskUsed);
		requestData.put("sessionNum", sessionNum);
		requestData.put("time", timeInfo);

		// The request record's schema comes from the emit message, and its nodeData field carries
		// the record built above.
		GenericRecord data = new GenericData.Record(protocol
				.getMessages().get("emit").getRequest());
		data.put("nodeData", requestData);
		try {
			// A send failure is logged and dropped, so the loop goes on to the next round.
			requestor.request("emit", data);
		} catch (IOException e) {
			logger.warn(e.getMessage());
		}
	}

	public String getIp() {
		return ipAddress;
	}

	public int getCpuRatio() {
		return cpuRatio;
	}

	public long getMemTotal() {
		return memTotal;
	}

	public long getMemUsed() {
		return memUsed;
	}

	public long getDiskTotal() {
		return diskTotal;
	}

	public long getDiskUsed() {
		return diskUsed;
	}

	public int getSessionNum() {
		return sessionNum;
	}

	public long getTime() {
		return timeInfo;
	}

	private void getIpInfo() {
		try {
			ipAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			logger.warn(e.getMessage());
		}
	}

	private void getCPUInfo() {
		List<String> cpuInfo = null;
		try {
			cpuInfo = CollectorUtils.runShell("scripts/cpu.sh");
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		// If the script fails, cpuRatio keeps its previous value.
		if (cpuInfo == null) {
			return;
		}
		// Each line overwrites cpuRatio, so the last line wins; a line ending ":42%" sets 42.
		for (String info : cpuInfo) {
			cpuRatio = Integer.parseInt(info.substring(
					info.indexOf(':') + 1, info.indexOf('%')));
		}
	}

	private void getMemInfo() {
		List<String> memInfo = null;
		try {
			memInfo = CollectorUtils.runShell("scripts/mem.sh");
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		if (memInfo == null) {
			return;
		}
		// The Total line must come before the Free line, because memUsed is computed from whatever
		// memTotal holds at that point. "Total:8000kB" followed by "Free:3000kB" gives memTotal
		// 8000 and memUsed 5000.
		for (String info : memInfo) {
			long num = Long.parseLong(info.substring(info.indexOf(':') + 1,
					info.indexOf("kB")));
			if (info.contains("Total")) {
				memTotal = num;
			}
			if (info.contains("Free")) {
				memUsed = memTotal - num;
			}
		}
	}

	private void getDiskInfo() {
		List<String> diskInfo = null;
		try {
			diskInfo = CollectorUtils.runShell("scripts/disk.sh");
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		if (diskInfo == null) {
			return;
		}
		// The sums are written to the fields only after every line has been parsed, so both fields
		// change together.
		long diskt = 0, disku = 0;
		for (String info : diskInfo) {
			diskt += Long.parseLong(info.substring(
					info.indexOf("Total:") + 6, info.indexOf("Used")));
			disku += Long
					.parseLong(info.substring(info.indexOf("Used:") + 5));
		}
		diskTotal = diskt;
		diskUsed = disku;
	}

	private void getSessionInfo() {
		sessionNum = sessionManager.getSessionNumber();
	}

	private void getTimeInfo() {
		timeInfo = System.currentTimeMillis();
	}

	private class Timethread implements Runnable{
		@Override
		public void run() {
			// The loop has no exit; an interrupt during the sleep is logged and the loop
			// continues.
			while (true) {
				getData();
				sendData();
				try {
					Thread.sleep(interval * 1000);
				} catch (InterruptedException e) {
					logger.error(e.getMessage());
				}
			}
		}
	}

}
