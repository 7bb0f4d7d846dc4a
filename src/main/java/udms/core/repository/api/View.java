/*
 * A view's own QName, its CTS QName and its condition string.
 */
package udms.core.repository.api;

public interface View  {
	
	public QName getViewName();

	public QName getCTSName();

	public String getCondition();

	public String toString();
}
