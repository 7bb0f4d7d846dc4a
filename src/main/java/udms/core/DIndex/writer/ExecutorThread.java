/*
 * Feeds files into one shard's index writer on a background thread, for tests. The constructor
 * builds the IndexWriterExecutor and starts the thread at once, so run may already be waiting on
 * the queue before the constructor returns. run blocks on the queue, reads each unit's whole file
 * into a MockUnit and writes it through the executor. stop interrupts the thread, waits for it to
 * end, and only then stops the executor, so no write in run overlaps the close.
 */
package udms.core.DIndex.writer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.log4j.Logger;

import udms.core.DIndex.MockUnit;
import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.protocol.InteractionProtocol;

/**
 * Test support: a thread that indexes, through an IndexWriterExecutor of one shard, the file of
 * each unit put in its queue (the file name as title, its text as content).
 */
public class ExecutorThread implements Runnable {

	private static final Logger logger = Logger.getLogger(ExecutorThread.class);

	private final BlockingQueue<Unit> _queue;
	private final DIndexDefinition _definition;
	private final IndexWriterExecutor _executor;
	private final Thread _thread = new Thread(this);

	public ExecutorThread(BlockingQueue<Unit> queue, String shardName, DIndexDefinition definition, String hdfsRoot,
			ZkClient zkClient, File localFile, InteractionProtocol protocol, HTableInterface htable) {
		_queue = queue;
		_definition = definition;
		try {
			// The executor is created before the thread starts, so run never sees it unset.
			_executor = new IndexWriterExecutor(shardName, definition, hdfsRoot, localFile, protocol, htable);
		} catch (IOException e) {
			throw new RuntimeException("could not start the writer of shard " + shardName, e);
		}
		_thread.start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				// take blocks while the queue is empty; an interrupt during the wait ends the loop
				// through InterruptedException.
				Unit unit = _queue.take();
				File file = new File(unit.getFilePath());
				MockUnit indexUnit = new MockUnit(unit.getCDSID());
				indexUnit.setFields(_definition.getInputFeatures());
				indexUnit.setTitle(file.getName());
				indexUnit.setContent(new String(Files.readAllBytes(file.toPath())));
				_executor.write(indexUnit, unit.getCDSID());
			}
		} catch (InterruptedException e) {
			// stopped
		} catch (IOException e) {
			// A file that cannot be read ends the thread, and any later units stay in the queue.
			logger.error("indexing stopped", e);
		}
	}

	public void stop() throws InterruptedException {
		_thread.interrupt();
		_thread.join();
		try {
			_executor.stop();
		} catch (IOException e) {
			logger.error("could not close the writer", e);
		}
	}

	@Override
	public String toString() {
		return "ExecutorThread of " + _executor;
	}
}
