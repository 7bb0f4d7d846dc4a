package udms.core.process.taskproducer.api;

import udms.core.process.taskproducer.impl.TaskOperation;

/**
 * Message for one task of a job. As a CounterMessage it also carries the subscription id by which
 * the remaining tasks are counted.
 */
public interface TaskMessage extends CounterMessage {
	
	/**
	 * @describe cds id
	 * 
	 * @return
	 */
	public String getCdsId();	

	/**
	 * @describe operation
	 * 
	 * @return
	 */
	public TaskOperation getOperation();
	
	/**
	 * @describe sequence num
	 * 
	 * @return
	 */
	public long getSequenceNum();
	
	/**
	 * @describe timestamp
	 * 
	 * @return
	 */
	public long getTimestamp();

	/**
	 * @describe has version
	 * 
	 * @return
	 */
	public boolean hasVersion();

	/**
	 * @describe inputs data
	 * 
	 * @return
	 */
	public Object[] getInputs();
	
	/**
	 * @describe return byte array of result data for perform task
	 * 
	 * @return
	 */
	public byte[] toBytes();

	public int getBatchSize();

}
