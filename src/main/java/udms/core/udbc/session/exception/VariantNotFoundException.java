/*
 * A checked exception type that adds no fields or methods.
 */
package udms.core.udbc.session.exception;

public class VariantNotFoundException extends Exception {

}
