/*
 * TypeException subtype reporting a type that was given a null where a value is required. The type
 * name drives the message.
 */
package udms.core.repository.exception;

public class NullTypeException extends TypeException
{
    private final String type;

    public NullTypeException(String type)
    {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Type "int" gives "Type <int> couldn't be a null". A null type name prints as "null".
     */
    @Override
    public String getMessage()
    {
        StringBuilder message = new StringBuilder();

        message.append("Type <");
        message.append(type);
        message.append("> ");
        message.append("couldn't be a null");

        return message.toString();
    }
}
