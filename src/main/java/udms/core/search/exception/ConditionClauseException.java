/*
 * Checked exception for a condition clause error; excepMessage returns a fixed text.
 */
package udms.core.search.exception;

public class ConditionClauseException extends Exception {
	public String excepMessage() {
		return "Condition clause error!";
	}

}
