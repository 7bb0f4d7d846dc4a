/*
 * Checked exception whose no-argument constructor sets a fixed message.
 */
package udms.core.meta.exception;

public class MetaDataNotExistException extends Exception {

	private static final long serialVersionUID = 7718456886171194101L;

	public MetaDataNotExistException(){
		super("This MetaData does not Exist");
	}
}
