package udms.core.process.model.exception;

/************************************************************
 * udms.core.process.model.exception. DefinitionDeleteFailException is thrown
 * when there is fail to delete the specific definition
 *
 ***********************************************************/

public class DefinitionDeleteFailException extends DefinitionException {
	/************************************************************
	 * Do not change the serialVersionUID
	 ***********************************************************/
	private static final long serialVersionUID = -7004449872589321214L;

	/************************************************************
	 * the definition ID
	 ***********************************************************/
	private String definitionId;
	/**
	 * Returns the id given to the constructor unchanged, so callers can act on it without parsing
	 * the message text.
	 */
	public String getDefinitionId() {
		return definitionId;
	}
	
	/************************************************************
	 * Constructor
	 * @param id Definition ID
	 ***********************************************************/
	public DefinitionDeleteFailException(String id) {
		// The message is built before the field is set; a null id reads as "null" in the message
		// while getDefinitionId returns null.
		super("Delete the definition " + id + " : fail !");
		definitionId = id;
	}

}
