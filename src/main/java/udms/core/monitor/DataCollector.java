package udms.core.monitor;

/**
 * Callers run getData before sendData so the sent values are current.
 */
public interface DataCollector {

	/**
	 * get the status of computer
	 */
	public void getData();
	/*
	 * send node info to Master
	 */
	public void sendData();
	
}
