/*
 * Names the HBase column families and qualifiers of a job row and rebuilds a JobMessageImpl from
 * such a row. fromHbaseResult reads the CTS name, version flag and batch size from the JobInfo
 * family, then builds one task per Task column. Each task's dependency list comes from the column
 * with the same qualifier in the dependency family. The CDS id and timestamp are taken from the
 * row key.
 */
package udms.core.process.taskproducer.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

import udms.core.process.taskproducer.api.JobMessage;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.utils.ObjectUtils;

public class MessageUtils {

	public static final byte[] TASK_FAMILY 				=	"Task".getBytes();
	public static final byte[] DEPENDENCY_FAMILY 		= 	"Denpendency".getBytes();
	public static final byte[] JOBINFO_FAMILY 			=	"JobInfo".getBytes();
	public static final byte[] IDLIST_FAMILY            =   "IdList".getBytes();
	
	public static final byte[] CTSNAME_QUALIFIER 		= 	"ctsname".getBytes();
	public static final byte[] BATCHSIZE_QUALIFIER 		=   "batchsize".getBytes();
	public static final byte[] HASVERSION_QUALIFIER		= 	"hasversion".getBytes();
    public static final byte[] IDLIST_QUALIFIER         =   "idlist".getBytes();
	
	public static JobMessage fromHbaseResult(Result result) {
		byte[] jobId = result.getRow();
		String ctsName = Bytes.toString(result.getValue(JOBINFO_FAMILY, CTSNAME_QUALIFIER));
		boolean hasVersion = Bytes.toBoolean(result.getValue(JOBINFO_FAMILY, HASVERSION_QUALIFIER));
		int batchSize = Bytes.toInt(result.getValue(JOBINFO_FAMILY, BATCHSIZE_QUALIFIER));
		Map<String, TaskDescription> taskMap = new HashMap<String, TaskDescription>();
		// Only rows with a batch size of 0 are decoded here; any other value gives null.
		if (batchSize != 0) {
			return null;
		}
		for (Map.Entry<byte[], byte[]> entry : result.getFamilyMap(TASK_FAMILY).entrySet()) {
			byte[] subscriptionId = entry.getKey();
			byte[] taskBytes = entry.getValue();
			TaskDescription task = null;
			// An empty task cell yields a default TaskDescription instead of being deserialized.
			if (taskBytes.length == 0) {
				task = new TaskDescription();
			} else {
				task = bytesToTask(entry.getValue());
			}

			// Dependencies use the task's subscription id as qualifier; without that cell the task
			// keeps the dependency set it already had.
			byte[] dpyBytes = result.getValue(DEPENDENCY_FAMILY, subscriptionId);
			if (dpyBytes != null) {
				Object o = ObjectUtils.byteToObject(dpyBytes);
				List<String> dpySet = (List<String>)o;
				task.setDepySet(dpySet);
			}
			
			taskMap.put(Bytes.toString(subscriptionId), task);
		}
		return new JobMessageImpl(ctsName, hasVersion, IdGeneratorImpl.getCdsIdFromJobId(jobId),
				IdGeneratorImpl.getTimestampFromJobId(jobId), taskMap, jobId);
	}
	
	
	
	public static TaskDescription bytesToTask(byte[] bytes) {
		return (TaskDescription) ObjectUtils.byteToObject(bytes);
	}
	
	/**
	 * Joins the two numbers with a comma, so (3, 7) gives "3,7".
	 */
	public static String getBatchFeedBack(int batchQueue, int batchIndice) {
		return new StringBuilder().append(batchQueue).append(",").append(batchIndice).toString();
	}
}
