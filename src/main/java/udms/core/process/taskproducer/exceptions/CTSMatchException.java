/*
 * Checked exception with no message, thrown when a CDS id's CTS name differs from the batch job's
 * CTS.
 */
package udms.core.process.taskproducer.exceptions;

public class CTSMatchException extends Exception {

	public CTSMatchException() {
	}
}
