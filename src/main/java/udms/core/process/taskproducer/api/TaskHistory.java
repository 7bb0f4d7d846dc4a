package udms.core.process.taskproducer.api;

/**
* description : metadata for each task
*/
public interface TaskHistory {

	/**
	 * task has been successfully performed?
	 * @return true, successful, otherwise not.
	 */
	public boolean isSuccessful();
	
	/**
	 * @describe set metadata into task history
	 * 
	 * @param produceTime
	 * @param finishTime
	 * @param statistics
	 * @param successful
	 */
	public void setSuccessData(long produceTime, long finishTime, String statistics, boolean successful);
	
	/**
	 * @describe set failed data into task history
	 * 
	 * @param produceTime
	 * @param description
	 * @param address
	 */
	public void setFailedData(long produceTime, String description, String address);
	
	/**
	 * get task scheduler id
	 * @return task scheduler id, such as jobkey+subscriptionId
	 */
	public String getDefinitionId();
	
	/**
	 * @describe get produce date
	 * 
	 * @return
	 */
	public long getProduceDate();
	
	/**
	 * @describe get start date
	 * 
	 * @return
	 */
	public long getStartDate();
	
	/**
	 * @describe get end date
	 * 
	 * @return
	 */
	public long getEndDate();
	
	/**
	 * Address as passed to setFailedData; setSuccessData has no address parameter.
	 */
	public String getAddress();
	
	/**
	 * Description as passed to setFailedData; success data carries statistics instead.
	 */
	public String getFailedDescription();
	
	/**
	 * The name is kept as spelled, so implementers must override getIdentifer exactly.
	 */
	public String getIdentifer();
	
	/**
	 * @describe has version?
	 * 
	 * @return
	 */
	public boolean hasVersion();
	
	/**
	 * @describe return a byte array composed with the history data
	 * 
	 * @return
	 */
	public byte[] toBytes();
}
