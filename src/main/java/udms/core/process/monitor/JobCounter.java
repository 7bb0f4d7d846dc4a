/*
 * Keeps in-memory task counters per cts name and writes them to an HBase table, together with
 * error descriptions drained from a ReceiverPool error tracker. Within this class counters are
 * created only by getCtsCounter, and registerDefinition can attach definitions only after that.
 * setErrorTracker must be called to start a timer that every five seconds gathers puts from every
 * collection counter plus the tracker's pending errors and writes them in one batch. A shared lock
 * keeps that batch write apart from the deletes issued by unregisterDefinition. readCounter and
 * getErrorList read stored rows back through row-key prefix scans.
 */
package udms.core.process.monitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.process.manager.impl.ReceiverPool;
import udms.core.process.model.api.Subscription;
import udms.core.process.model.impl.TaskDefinition;
import udms.core.process.taskproducer.api.CdsJob;
import udms.core.utils.HBaseTableFactory;

public class JobCounter
{
	/** counter table */
	private HTableInterface counterTable;
	/** counters per cts name */
	private Map<String, CtsCounter> ctsCounters;
	/** counter updater */
	private Timer updater;
	/**
	 * Number of rows fetched per scanner call in readCounter; set to 10 by the constructor.
	 */
	private int batchSize;
	
	/** counter and error column families */
	private byte[] COUNTER_CF = HBaseTableFactory.JC_Cf.COUNTER.bytes;
	private byte[] ERROR_CF = HBaseTableFactory.JC_Cf.ERROR.bytes;
	
	/** error message container*/
	private ReceiverPool.ErrorTracker errorTracker;
	/**
	 * Held by the timer's batch write and by the delete in unregisterDefinition, so a delete never
	 * interleaves with a put batch.
	 */
	private final Object updateLock = new Object();

	public static final String ERROR_SEPERATOR = "|";
	public static final String Error_PREFIX = "B|";
	/**
	 * Regex form of ERROR_SEPERATOR for String.split, because a bare | means alternation in a
	 * regular expression.
	 */
	public static final String ERROR_SEP = "\\|";
	public static final byte[] ERROR_QUALIFIER = Bytes.toBytes("c");

	static Logger logger = Logger.getLogger("JobCounter");
	
	public JobCounter(HBaseTableFactory tableFactory)
	{
		// Iterating this synchronized map's views needs the map's own monitor, which CountUpdater
		// takes, and getCtsCounter takes it to make check-and-create atomic.
		ctsCounters = Collections.synchronizedMap(new HashMap<String, CtsCounter>());

		try
		{
			counterTable = tableFactory
					.getTable(HBaseTableFactory.UDMS_Table.JOBCOUNTER_TABLE);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		batchSize = 10;
	}
	
	/**
	 * Returns the counter for ctsName and creates it if absent. The unlocked get serves the common
	 * case, and the recheck under the map's monitor lets concurrent first callers share one
	 * instance.
	 */
	public CtsCounter getCtsCounter(String ctsName)
	{
		CtsCounter counter = ctsCounters.get(ctsName);
		if (counter == null)
		{
			synchronized (ctsCounters)
			{
				if (!ctsCounters.containsKey(ctsName))
				{
					counter = new CtsCounter(ctsName);
					ctsCounters.put(ctsName, counter);
				} else
					return ctsCounters.get(ctsName);
			}
			return counter;
		} 
		else
			return counter;
	}

	public void setErrorTracker(ReceiverPool.ErrorTracker errorTracker)
	{
		this.errorTracker = errorTracker;
		// Setting the tracker starts or restarts the timer; CountUpdater iterates errorTracker, so
		// the timer only runs once a tracker is present.
		beginCount();
	}

	private void beginCount()
	{
		// Cancelling the previous timer leaves one updater running after repeated setErrorTracker
		// calls.
		if (updater != null)
			endCount();
		updater = new Timer();
		// First run after 5 s, then every 5 s; java.util.Timer runs its tasks on one thread, so
		// runs never overlap.
		updater.scheduleAtFixedRate(new CountUpdater(), 5 * 1000, 5 * 1000);
	}

	private class CountUpdater extends TimerTask
	{
		@Override
		public void run()
		{
			List<Put> puts = new ArrayList<Put>();
			synchronized (updateLock)
			{
				// Each collection counter appends its own puts to the shared list.
				synchronized (ctsCounters)
				{
					for (CtsCounter ctsCounter : ctsCounters.values())
						for (CollectionCounter collectionCounter : ctsCounter)
							collectionCounter.updatePuts(puts);
				}
				
				// clear() returns the pending errors, or null for none. Each entry becomes a row
				// of prefix, subscription id and key, e.g. subscription "s1", key "t7" gives
				// "B|s1|t7", with the description in the ERROR family under qualifier "c".
				for (ReceiverPool.Tracker tracker : errorTracker)
				{
					Map<String, String> errors = tracker.clear();
					if (errors != null)
					{
						String subId = tracker.getSubscriptionId();
						String rowPrefix = Error_PREFIX + subId;
						Put p = null;
						for (Map.Entry<String, String> e : errors.entrySet())
						{
							p = new Put(Bytes.toBytes(rowPrefix+ ERROR_SEPERATOR +e.getKey()));
							p.add(HBaseTableFactory.JC_Cf.ERROR.bytes, ERROR_QUALIFIER,
									Bytes.toBytes(e.getValue()));
							puts.add(p);
						}
					}
				}
				try
				{
					// Counter and error puts go out in one call; an IOException is only printed
					// and the batch is not retried.
					counterTable.put(puts);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void endCount()
	{
		updater.cancel();
	}

	public void registerDefinition(String ctsName, TaskDefinition definition)
	{
		// Needs a prior getCtsCounter call for this name; otherwise the definition is logged and
		// dropped.
		if (!ctsCounters.containsKey(ctsName))
		{
			logger.error("no cts counter : "+ctsName);
		}
		else ctsCounters.get(ctsName).registerDefinition(definition);
	}

	public void unregisterDefinition(String ctsName, String definitionId)
	{
		// A null name throws; an unknown name is a no-op.
		if (ctsName == null)
			throw new RuntimeException("null ctsname when register counter!");
		if (!ctsCounters.containsKey(ctsName))
			return;

		List<Delete> deletes = new ArrayList<Delete>();
		CtsCounter ctsCounter = ctsCounters.get(ctsName);
		Delete delete = ctsCounter.getCounterDelete(definitionId);
		// Builds one Delete per collection counter for the definition, skipping collections that
		// return null and logging each row and family.
		for (CollectionCounter collectionCounter : ctsCounter)
		{
			delete = collectionCounter.getCounterDelete(definitionId);
			if (delete == null)
				continue;
			logger.info(Bytes.toString(delete.getRow()));
			for (Map.Entry<byte[], List<KeyValue>> entry : delete.getFamilyMap().entrySet())
			{
				logger.info(Bytes.toString(entry.getKey()));
				logger.info(entry.getValue());
			}
			if (delete != null)
				deletes.add(delete);
		}

		// Do not care about results
		synchronized (updateLock)
		{
			try
			{
				counterTable.delete(deletes);
			} catch (IOException e)
			{
				logger.error("IOException when unregister definition in job counter : " + definitionId);
			}
		}
	}

	public void registerCounterIfNot(String ctsName, CdsJob job)
	{
	}

	/**
	 * Looks up without creating, so unknown names give null.
	 */
	public TaskCounter getCounter(String ctsName)
	{
		CtsCounter ctsCounter = ctsCounters.get(ctsName);
		return ctsCounter;
	}

	public Map<String, CollectionCounter> readCounter(String ctsName)
			throws IOException
	{
		Map<String, CollectionCounter> collectionCounters = new HashMap<String, CollectionCounter>();
		// The scan has no stop row; the prefix check below ends it at the first row without this
		// prefix.
		byte[] rowPrefix = Bytes.toBytes(ctsName);
		Scan scan = new Scan(rowPrefix);
		ResultScanner rs = counterTable.getScanner(scan);
		try
		{
		boolean keepScanning = true;
		do
		{
			// Reads in batches of batchSize; an empty batch ends the loop after this pass.
			Result[] results = rs.next(batchSize);
			if (results.length == 0)
			{
				keepScanning = false;
			}
SCAN_RESULT:for (Result next : results)
			{
				byte[] rowKey = next.getRow();
				// Rows come back sorted, so the first row outside the prefix ends the whole scan.
				if (!Bytes.startsWith(rowKey, rowPrefix))
				{
					keepScanning = false;
					break SCAN_RESULT;
				}
				// Rows of this cts are its name, its "_dynamic" collection and its "," trackers; other
				// cts names only share the prefix.
				String rest = Bytes.toString(rowKey, rowPrefix.length, rowKey.length - rowPrefix.length);
				if (!rest.isEmpty() && !rest.equals("_dynamic") && !rest.startsWith(","))
					continue;
				
				// For cts "news": row "news" gives id "news", "news,c1" gives "c1", and
				// "news_dynamic" gives "dynamic", since the first character of the suffix is
				// dropped.
				String collectionId = rest.isEmpty() ? null : rest.substring(1);
				if (collectionId == null)
				{
					collectionId = ctsName;
				}
				NavigableMap<byte[], byte[]> allCounters = next
						.getFamilyMap(COUNTER_CF);
				CollectionCounter collectionCounter = new CollectionCounter(
						Bytes.toString(rowKey));
				for (Map.Entry<byte[], byte[]> entry : allCounters
						.entrySet())
				{
					// Each qualifier in the counter family is mapped through
					// Subscription.getDefinitionId, and its value string is parsed into a Counter;
					// the CollectionCounter is named by the full row key.
					String definitionId = Subscription.getDefinitionId(Bytes.toString(entry.getKey()));
					Counter counter = new Counter(Bytes.toString(entry
							.getValue()));
					collectionCounter.addDefinition(definitionId, counter);
				}
				// A later row mapping to the same collection id replaces the earlier one.
				collectionCounters.put(collectionId, collectionCounter);
			}
		} while (keepScanning);
		} finally
		{
			rs.close();
		}
		return collectionCounters;
	}
	
	/**
	 * Reads the error descriptions of a subscription.
	 * 
	 * @param subscriptionId
	 * @param begin first row to read, counted from 1
	 * @param end last row to read
	 * @return error descriptions by task key
	 * @throws IOException
	 */
	public Map<String, String> getErrorList(String subscriptionId, int begin, int end) throws IOException
	{
		Map<String, String> r = new LinkedHashMap<String, String>();
		// The trailing separator keeps subscription "s1" from matching rows of "s10".
		byte[] rowPrefix = Bytes.toBytes(Error_PREFIX+subscriptionId+ERROR_SEPERATOR);
		Scan scan = new Scan(rowPrefix);
		// The start row only sets where the scan begins; the filter drops rows past the prefix.
		PrefixFilter filter = new PrefixFilter(rowPrefix);
		scan.setFilter(filter);
		scan.addFamily(ERROR_CF);
		ResultScanner rs = counterTable.getScanner(scan);
		try
		{
		
		int skipStep = 100;
		int count = skipStep;
		Result[] results = null;
		// Skips whole blocks of 100 rows while begin lies beyond them. For begin 250 it skips
		// twice, leaving count at 300; running out of rows returns an empty map.
		while (begin > count)
		{
			results = rs.next(skipStep);
			count = count + skipStep;
			if (results.length == 0)
			{
				rs.close();
				return r;
			}
		}
		
		// Remaining rows to skip: for begin 250 it is 250 - 200 - 1 = 49, so 249 rows are passed
		// in total; for begin 1 it is 0.
		skipStep = begin - (count - skipStep) - 1;
		if (skipStep > 0)
		{
			results = rs.next(skipStep);
			if (results.length == 0)
			{
				rs.close();
				return r;
			}
		}
		
		// Reads rows begin through end inclusive, e.g. 250 to 259 gives 10 rows.
		results = rs.next(end - begin + 1);
		if (results.length == 0)
		{
			rs.close();
			return r;
		}
		
		
		for (Result next : results)
		{
			byte[] rowKey = next.getRow();

			NavigableMap<byte[], byte[]> entry = next
					.getFamilyMap(ERROR_CF);
			String errDescription = null;
			// A row without an error cell maps to an empty description.
			if (entry != null
					&& !entry.isEmpty())
			{
				errDescription = Bytes
						.toString(entry.firstEntry().getValue());
			}
			else
				errDescription = "";
			
			// Keys by the fourth |-separated field of the row key; the LinkedHashMap keeps row-key
			// order.
			r.put(Bytes.toString(rowKey).split(ERROR_SEP)[3], errDescription);
		}
		
		return r;
		} finally
		{
			rs.close();
		}
	}

	/**
	 * Returns the live synchronized map, not a copy; iterating it needs synchronization on the
	 * map.
	 */
	public Map<String, CtsCounter> getCounters()
	{
		return ctsCounters;
	}

	public static void main(String[] args) throws IOException
	{
	}
}
