package udms.core.process.taskproducer.api;

import java.util.List;

import udms.core.process.taskproducer.impl.TaskFilter;
import udms.core.process.taskproducer.impl.TaskOperation;
import udms.core.repository.api.CDS;
import udms.core.repository.exception.FeatureNameNotFoundException;

/**
* description : task configuration interface, used for task scheduler.
*/
public interface TaskConfig {

	/**
	 * get operation code
	 * 
	 * @return
	 */
	public TaskOperation getOperation();
	
	/**
	 * get input features
	 * 
	 * @return
	 */
	public List<String> getInputFeatures();
	
	/**
	 * get output features
	 * 
	 * @return
	 */
	public List<String> getOutputFeatures();
	
	/**
	 * get task's subscription id
	 * 
	 * @return
	 */
	public String getSubscriptionId();
	
	/**
	 * get the task used for filter feature before producing this task,
	 * usually will be inject into subclass
	 * @return
	 */
	public TaskFilter getFilter();

	/**
	 * get inputs data
	 * @return
	 */
	public Object[] getInputs();
	
	/**
	 * Can sense the CDS information for perform task
	 * 
	 * @throws FeatureNameNotFoundException 
	 * @throws IllegalArgumentException 
	 * 
	 */
	public void setInputData(CDS cds) throws FeatureNameNotFoundException, IllegalArgumentException;
}
