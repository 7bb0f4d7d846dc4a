package udms.core.process.taskproducer.impl;

import java.util.HashMap;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

import udms.core.process.taskproducer.exceptions.CTSMatchException;
import udms.core.repository.api.CDSId;
import udms.core.repository.impl.IdGeneratorImpl;

/**
 * Use for produce job by batch, which comes from CTS
 *
 */
public class BatchCdsJob extends CdsJobImpl {

	private static final long serialVersionUID = 1L;
	/**
	 * Same string as BatchProduceUtil.MAX_CDSID.
	 */
	public static final String BATCH_CDSID = "_ffffffff-ffff-ffff-ffff-fffffffffffg";
	/**
	 * Transient, so these are not part of the serialized job; the id list is persisted only
	 * through backupPut.
	 */
	private transient StringBuilder idContent;
	private transient int index = -1;

	/**
	 * Every batch job of a CTS shares this cdsId. Each batch is told apart by the timestamp set in
	 * addCdsJob.
	 */
	public BatchCdsJob(String ctsName, long timestamp, int batchSize) {
		super(ctsName, batchSize);
		cdsId = new StringBuilder("UDMS.").append(ctsName).append(BATCH_CDSID).toString(); 
		hasVersion = false;
		taskMap = new HashMap<String, TaskDescription>();
	}
	

	/**
	 * Add a CDSId into job, if the amount of ids exceed default value, 
	 * submit this job to the task queue.
	 * <br> You must call the submit method to submit job if index <= 0. At that time, 
	 * the id list isn't empty.
	 * 
	 * @param cdsId
	 * @param producer
	 * @return true if job has been submit.
	 * @throws CTSMatchException if the CTS name isn't match
	 */
	public boolean addCdsJob(CDSId cdsId, JobProducer producer) throws CTSMatchException {
		if (!cdsId.getCTSNameStr().equals(this.ctsName)) {
			throw new CTSMatchException();
		}
		// This compares the old index. Starting from -1, the first two calls take this branch.
		// After a submit resets index to 0, the next call takes it again and gives the new batch a
		// fresh timestamp, jobKey and jobId.
		if (index++ <= 0) {
			timestamp = System.currentTimeMillis();
			jobKey = new StringBuilder(String.valueOf(timestamp)).append(this.cdsId).toString();
			jobId = IdGeneratorImpl.generateJobId(this.cdsId, timestamp);
			if (idContent == null) {
				idContent = new StringBuilder(cdsId.toString());
			}
		} else {
			// With batchSize 50 the first submit happens on the 51st id; after that, every 50th id
			// triggers a submit.
			if (index >= batchSize) {
				idContent.append(new StringBuilder("/").append(cdsId.toString()).toString());
				producer.submitJob(this);
				index = 0;
				idContent = new StringBuilder(cdsId.toString());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * get index
	 * @return
	 */
	public int getIndex() {
		return index;
	}
	
	@Override
	public Put backupPut() {
		// batchSize is overwritten with the current count, so a partly filled job records its own
		// size. This also lowers the threshold checked by later addCdsJob calls.
		if (batchSize != index) {
			batchSize = index;
		}
		Put put = super.backupPut();
		// At least one addCdsJob call must come first, because idContent is null until then.
		put.add(MessageUtils.IDLIST_FAMILY, MessageUtils.IDLIST_QUALIFIER, Bytes.toBytes(idContent.toString()));
		return put;
	}
}
