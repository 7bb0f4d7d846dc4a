/*
 * Checked exception whose message gets a fixed register prefix before the reason, and which also
 * carries the definition id and CTS name for the caller.
 */
package udms.core.process.taskproducer.exceptions;

public class TaskRegistException extends Exception {
	private static final long	serialVersionUID	= 1L;
	private String definitionId;
	private String ctsName;
	
	public TaskRegistException(String reason, String definitionId, String ctsName) {
		super("Task register exception : " + reason);
		this.definitionId = definitionId;
		this.ctsName = ctsName;
	}
	
	public String getDefintionId() {
		return definitionId;
	}
	
	public String getCtsName() {
		return ctsName;
	}
}
