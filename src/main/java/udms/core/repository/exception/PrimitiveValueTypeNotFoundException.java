/*
 * Signals that a primitive value type name was not found. The name is stored and exposed by
 * getName and getMessage.
 */
package udms.core.repository.exception;

public class PrimitiveValueTypeNotFoundException extends RepositoryException
{
    private final String name;

    public String getName() {
        return name;
    }

    public PrimitiveValueTypeNotFoundException(String name) {
        this.name = name;
    }


    /**
     * Name "int8" yields "PrimitiveValueType <int8> does not exist". A null name prints as "null"
     * through append.
     */
    @Override
    public String getMessage() {
        StringBuilder message = new StringBuilder();
        message.append("PrimitiveValueType <");
        message.append(name);
        message.append("> ");
        message.append("does not exist");
        return message.toString();
    }
}
