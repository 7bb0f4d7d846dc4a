package udms.core.process.taskproducer.api;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;

/**
* description : data structure for job, saved in zookeeper.
*/
public interface JobMessage {
	
	/**
	 * @describe 初始化无依赖关系的task
	 * 
	 * @param scheduler
	 * @return
	 */
	public boolean releaseTasks(TaskScheduler scheduler);
	
	/**
	 * @describe finished a task, save it's completed state
	 * 
	 * @param subscriptionId
	 * @param scheduler
	 * @param fail
	 * @return true if task complete the job.
	 */
	public boolean completeTask(String subscriptionId, TaskScheduler scheduler, TaskStatus fail);
	
	/**
	 * @describe get cds id. 
	 * 
	 * @return
	 */
	public String getCdsId();

	/**
	 * get job id
	 * @return
	 */
	public byte[] getJobId();
	
	/**
	 * @describe get job key
	 * 
	 * @return
	 */
	public String getJobKey();
	
	/**
	 * @describe get ctsname
	 * 
	 * @return
	 */
	public String getCtsName();
	
	/**
	 * @describe get timestamp
	 * 
	 * @return
	 */
	public long getTimstamp();
	
	/**
	 * @describe remaining size
	 * 
	 * @return
	 */
	public int size();


	/**
	 * remove all completed tasks features
	 * @param scheduler
	 */
	public boolean cleanCompleted(TaskScheduler scheduler, List<Put> puts, List<Delete> deletes) throws IOException;
	
	/**
	 * backup put
	 * 
	 * @return
	 */
	public Put backupPut();
}
