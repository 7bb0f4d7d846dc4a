/*
 * Checked exception for a definition name that is not legal; each constructor hands its message
 * and cause unchanged to DefinitionException, so code catching DefinitionException also catches
 * this one.
 */
package udms.core.process.model.exception;

/************************************************************
 * udms.core.process.model.exception.IllegalDefinitionNameException is thrown
 * when the definition's name is not legal
 *
 ***********************************************************/

public class IllegalDefinitionNameException extends DefinitionException {
	/************************************************************
	 * Do not change the serialVersionUID
	 ***********************************************************/
	private static final long serialVersionUID = 4068608531948576772L;

	
	/**
	 * Leaves both message and cause unset, so getMessage returns null.
	 */
	public IllegalDefinitionNameException() {
		super();
	}

	
	public IllegalDefinitionNameException(String message, Throwable cause) {
		super(message, cause);
	}

	public IllegalDefinitionNameException(String message) {
		super(message);
	}

	/**
	 * With only a cause, the message becomes the cause's toString, or null when the cause is null.
	 */
	public IllegalDefinitionNameException(Throwable cause) {
		super(cause);
	}
	

}
