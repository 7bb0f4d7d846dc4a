/*
 * Checked exception carrying only a description, declared by the producer's task creation methods.
 */
package udms.core.process.taskproducer.exceptions;

public class InvalidDefinitionException extends Exception {

	public InvalidDefinitionException(String descrip) {
		super(descrip);
	}

}
