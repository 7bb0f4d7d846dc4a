/*
 * Signals that a namespace does not exist. The namespace string is kept for getNameSpace and for
 * the message text.
 */
package udms.core.repository.exception;

public class NameSpaceNotFoundException extends RepositoryException {
    private final String nameSpace;

    public NameSpaceNotFoundException(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    /**
     * Namespace "ns" yields "NameSpace <ns> does not exist". append renders a null namespace as
     * "null".
     */
    @Override
    public String getMessage() {
        StringBuilder message = new StringBuilder();
        message.append("NameSpace <");
        message.append(nameSpace);
        message.append("> ");
        message.append("does not exist");
        return message.toString();
    }
}
