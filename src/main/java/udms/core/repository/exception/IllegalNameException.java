/*
 * Reports a name that was rejected as illegal. The stored string is returned by getName and
 * embedded in the message.
 */
package udms.core.repository.exception;

public class IllegalNameException extends RepositoryException
{
    private final String name;

    public IllegalNameException(String name)
    {
        this.name= name;
    }

    public String getName() {
        return name;
    }

    /**
     * Name "a b" yields "Name <a b> is illegal". A null name prints as "null" through append.
     */
    public String getMessage() {
        StringBuilder message = new StringBuilder();

        message.append("Name <");
        message.append(name);
        message.append("> ");
        message.append("is illegal");

        return message.toString();
    }
}
