package udms.core.process.model.exception;

/************************************************************
 * udms.core.process.model.exception.DefinitionNotFoundException is thrown
 * when the specific definition can not found 
 * It keeps the Definition ID given to the constructor
 * and puts it into the message
 *
 ***********************************************************/

public class DefinitionNotFoundException extends DefinitionException {

	/************************************************************
	 * Do not change the serialVersionUID
	 ***********************************************************/	private static final long serialVersionUID = -2135247188322703168L;
	/************************************************************
	 * the definition ID
	 ***********************************************************/
	private String definitionId;

	/**
	 * Returns the id given to the constructor, so callers need not parse it out of the message.
	 */
	public String getDefinitionId() {
		return definitionId;
	}

	/************************************************************
	 * Constructor
	 * @param id Definition ID
	 ***********************************************************/
	public DefinitionNotFoundException(String id) {
		// For example, id "d1" gives "Definition d1 does not exist". A null id appears as "null"
		// in the text but stays null in the field.
		super("Definition " + id + " does not exist");
		definitionId = id;
	}

}
