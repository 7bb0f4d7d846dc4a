/*
 * TypeException subtype whose four constructors forward message and cause unchanged. Its text is
 * whatever the thrower supplies, because getMessage is not overridden.
 */
package udms.core.repository.exception;

public class IOTypeException extends TypeException
{
    public IOTypeException()
    {

    }

    public IOTypeException(String message) {
        super(message);
    }

    public IOTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public IOTypeException(Throwable cause) {
        super(cause);
    }
}
