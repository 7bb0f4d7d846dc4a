/*
 * A daemon Timer reads the values at once and then every 10000 ms until stopMonitoring cancels it,
 * and a failed store is only logged.
 */
package udms.core.DIndex.node.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import udms.core.DIndex.protocol.InteractionProtocol;

/**
 * Every ten seconds reads the JVM's heap, thread count and system load through its JMX beans and
 * stores them as the node's metrics in ZooKeeper.
 */
public class JmxMonitor implements IMonitor {

	private static final Logger logger = Logger.getLogger(JmxMonitor.class);

	private Timer _timer;

	@Override
	public void startMonitoring(final String nodeName, final InteractionProtocol protocol) {
		// A daemon timer thread does not keep the JVM alive.
		_timer = new Timer("JmxMonitor " + nodeName, true);
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
				String metric = "heapUsed=" + heap.getUsed() + ", heapMax=" + heap.getMax() + ", threads="
						+ ManagementFactory.getThreadMXBean().getThreadCount() + ", systemLoad="
						+ ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
				try {
					// The exception is caught here because an uncaught exception in a TimerTask
					// cancels the whole Timer and would end the monitoring.
					protocol.setMetric(nodeName, metric);
				} catch (RuntimeException e) {
					logger.warn("could not store the metrics of " + nodeName, e);
				}
			}
		}, 0, 10000);
	}

	@Override
	public void stopMonitoring() {
		// Calling stop before start does nothing.
		if (_timer != null) {
			_timer.cancel();
		}
	}
}
