package udms.core.process.model.exception;

/************************************************************
 * udms.core.process.model.exception.DefinitionException is the super class of
 * all the exceptions that related to the definition exception
 *
 ***********************************************************/

public class DefinitionException extends Exception {
	
	
	/************************************************************
	 * Do not change the serialVersionUID
	 ***********************************************************/
	private static final long serialVersionUID = -5752613651550488131L;

	/**
	 * Root of the definition errors; these four constructors mirror those of Exception so
	 * subclasses can pass a message, a cause, both or neither.
	 */
	public DefinitionException() {
		super();
	}

	
	public DefinitionException(String message, Throwable cause) {
		super(message, cause);
	}

	public DefinitionException(String message) {
		super(message);
	}

	public DefinitionException(Throwable cause) {
		super(cause);
	}
	


}
