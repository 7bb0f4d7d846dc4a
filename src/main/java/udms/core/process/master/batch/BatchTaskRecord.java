/*
 * Reads records from a list of row-key ranges for one job split, one range at a time. Each range
 * is scanned through a scanner from ServerRepository. The constructor opens a scanner on the first
 * range. nextKeyValue then reads the scanner and reopens it on a read error or when a range runs
 * out. Reads stop after the last range in the split's list.
 */
package udms.core.process.master.batch;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.log4j.Logger;

import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.QName;
import udms.core.repository.impl.ServerRepository;
import udms.core.store.api.UDMSResultScanner;
import udms.core.utils.UDMSConstants;

/**
 * Setup happens in the constructor, so the split and repository must be passed there.
 */
public class BatchTaskRecord extends RecordReader<String, CDS> {

	private ServerRepository repository;

	private UDMSResultScanner scanner;

	/**
	 * Id of the last record returned from the current range, or null if none has been returned
	 * yet; a retry reopens the scanner at this row.
	 */
	private CDSId currentId;

	/**
	 * Holds a placeholder until the first successful nextKeyValue sets it to the record's id
	 * string.
	 */
	private String curkey = "1";

	private CDS curvalue;

	/**
	 * Index of the range being scanned; end is the number of ranges, so the last index is end - 1.
	 */
	private int pos = 0;

	private int end = 0;

	private boolean stop = false;

	private QName qname;

	private BatchTaskSplit split;

	private Logger logger = Logger.getLogger(BatchTaskRecord.class);

	public BatchTaskRecord(ServerRepository rep, BatchTaskSplit split)
			throws IOException {
		// The constructor reads range 0 directly, so a split with no ranges fails here.
		String qname = split.getQname();
		this.qname = new QName(qname);
		this.repository = rep;
		this.split = split;
		this.pos = 0;
		this.end = split.getListKeys().size();

		logger.info("qname: " + qname);
		for (int i = 0; i < split.getListKeys().size(); i++) {
			logger.info("top: "
					+ Bytes.toString(split.getListKeys().get(i)[0]));
			logger.info("bottom: "
					+ Bytes.toString(split.getListKeys().get(i)[1]));
		}

		String startKeyStr = Bytes
				.toString(split.getListKeys().get(pos)[0]);
		String endKeyStr = Bytes.toString(split.getListKeys().get(pos)[1]);
		// A non-empty start key equal to its end key marks an empty first range. Only range 0 is
		// checked, and stop makes every nextKeyValue return false.
		if (startKeyStr.length() != 0 && startKeyStr.equals(endKeyStr)) {
			stop = true;
		}
		scanner = this.repository.getRegionCDSbyCTS(this.qname,
				split.getListKeys().get(pos)[0], split.getListKeys().get(pos)[1],
				this.split.getTaskVersion());

		currentId = null;
	}

	@Override
	public void close() throws IOException {
		if (scanner != null) {
			scanner.close();
		}
	}

	@Override
	public String getCurrentKey() throws IOException, InterruptedException {
		return curkey;
	}

	@Override
	public CDS getCurrentValue() throws IOException, InterruptedException {
		return curvalue;
	}

	@Override
	public float getProgress() throws IOException, InterruptedException {
		// Progress is not tracked and always reads as 0.
		return 0;
	}

	@Override
	public void initialize(InputSplit arg0, TaskAttemptContext arg1)
			throws IOException, InterruptedException {

	}

	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {

		if (stop) {
			return false;
		}
		// The retry count is local, so moving to another range through the recursive call starts
		// again at zero.
		int retries = 0;
		while (true) {
			try {
				if (retries > 0 && currentId != null) {
					scanner.next(); // skip the row already returned before the rescan
				}
				curvalue = scanner.next();
				if (curvalue != null) {
					currentId = curvalue.getId();
				}
			} catch (IOException e) {
				// Once the retries are used up, the rest of the range is dropped and reading moves
				// on to the next range. If this was the last range, the reader finishes.
				if (retries >= UDMSConstants.SCANNER_RETRY_TIME) {
					if (pos < end - 1) {
						logger.warn(
								"Exception caught when scanning region after retries, "
										+ "about to scan next region", e);
						pos = pos + 1;
						currentId = null;
						if (scanner != null) {
							scanner.close();
							scanner = null;
						}
						Thread.sleep(UDMSConstants.SCANNER_INTEVAL);
						scanner = repository.getRegionCDSbyCTS(
								qname, split.getListKeys().get(pos)[0],
								split.getListKeys().get(pos)[1],
								split.getTaskVersion());
						return nextKeyValue();
					} else {
						scanner.close();
						logger.warn("Exception caught when scanning the last region after "
								+ "retries, about to finish this recordreader", e);
						return false;
					}
				} else {
					logger.warn(
							"Exception caught when scanning region, about to retry, already retry "
									+ retries + " times, exception details: ", e);
					if (scanner != null) {
						scanner.close();
						scanner = null;
					}
					Thread.sleep(UDMSConstants.SCANNER_INTEVAL);
					// Reopening from currentId starts the scan at a row that was already returned,
					// which is why the skip above exists.
					if (currentId != null) {
						// retry the current rpc call again, but this time from
						// the current location
						scanner = repository.getRegionCDSbyCTS(
								qname, Bytes.toBytes(currentId.toString()),
								split.getListKeys().get(pos)[1],
								split.getTaskVersion());
						retries = retries + 1;
					} else {
						scanner = repository.getRegionCDSbyCTS(qname,
								split.getListKeys().get(pos)[0],
								split.getListKeys().get(pos)[1],
								split.getTaskVersion());
						retries = retries + 1;
					}
					// read again; once the retries are used up, a further failure is handled above
					continue;
				}
			}
			if (curvalue == null) {
				// An exhausted range moves on to the next one. For example, with end = 3, pos goes
				// 0, 1, 2, and a null at pos 2 ends the reader.
				if (pos < end - 1) {
					pos = pos + 1;
					currentId = null;
					if (scanner != null) {
						scanner.close();
						scanner = null;
					}
					Thread.sleep(UDMSConstants.SCANNER_INTEVAL);
					scanner = repository.getRegionCDSbyCTS(qname,
							split.getListKeys().get(pos)[0],
							split.getListKeys().get(pos)[1],
							split.getTaskVersion());
					return nextKeyValue();
				} else {
					scanner.close();
					return false;
				}
			}
			// The key is the record's id string, and the value is the record itself.
			curkey = curvalue.getId().toString();
			return true;
		}
	}
}
