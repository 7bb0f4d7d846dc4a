package udms.core.process.model.exception;

/************************************************************
 * udms.core.process.model.exception.DefinitionExistsException is thrown
 * when there is already existing the specific definition
 * It keeps the Definition ID given to the constructor
 * and puts it into the message
 *
 ***********************************************************/

public class DefinitionExistsException extends DefinitionException {
	/************************************************************
	 * Do not change the serialVersionUID
	 ***********************************************************/
	private static final long serialVersionUID = -7162217002835115674L;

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
	public DefinitionExistsException(String id) {
		// For example, id "d1" gives the message "Definition d1 already exists!". A null id
		// appears as "null" in the text but stays null in the field.
		super("Definition " + id + " already exists!");
		definitionId = id;
	}



}
