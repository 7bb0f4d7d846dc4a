/*
 * Checked exception that adds no fields or messages of its own.
 */
package udms.core.process.scheduler.exception;

public class IllegalEntityException extends Exception {
}
