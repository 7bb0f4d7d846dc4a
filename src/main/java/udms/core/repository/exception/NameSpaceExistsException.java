/*
 * Reports that a namespace string is already in use. The value is stored at construction and read
 * back by getNameSpace and getMessage.
 */
package udms.core.repository.exception;

public class NameSpaceExistsException extends RepositoryException {
    private final String nameSpace;

    public NameSpaceExistsException(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    /**
     * Namespace "ns" gives "NameSpace <ns> already exists". A null namespace prints as "null", and
     * the text is rebuilt on each call.
     */
    @Override
    public String getMessage() {
        StringBuilder message = new StringBuilder();

        message.append("NameSpace <");
        message.append(nameSpace);
        message.append("> ");
        message.append("already exists");

        return message.toString();
    }
}
