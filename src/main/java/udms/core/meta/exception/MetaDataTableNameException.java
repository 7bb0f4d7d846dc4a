/*
 * Checked exception carrying a fixed message; callers cannot attach detail.
 */
package udms.core.meta.exception;

public class MetaDataTableNameException extends Exception{

	private static final long serialVersionUID = -8783298015085090895L;

	public MetaDataTableNameException(){
		super("MetaData's TableName is wrong");
	}
}
