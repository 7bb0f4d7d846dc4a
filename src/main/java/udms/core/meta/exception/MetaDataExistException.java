/*
 * Checked exception with a fixed message and no constructor arguments.
 */
package udms.core.meta.exception;

public class MetaDataExistException extends Exception{

	private static final long serialVersionUID = 3375036545406273869L;

	public MetaDataExistException(){
		super("This MetaData(id) already Exists");
	}
}
