/*
 * Refuses an operation on a namespace that still contains CTS and feature types. It extends
 * RepositoryException, not CTSRelianceException.
 */
package udms.core.repository.exception;

public class NameSpaceRelianceException extends RepositoryException
{
    private final String nameSpace;

    public NameSpaceRelianceException(String nameSpace)
    {
        this.nameSpace = nameSpace;
    }

    public String getNameSpace()
    {
        return nameSpace;
    }

    @Override
    public String getMessage() {
        StringBuilder message = new StringBuilder();
        // There is no space before the opening angle bracket here, so "ns" gives "There are still
        // CTS and featuretype in NameSpace<ns>".
        message.append("There are still CTS and featuretype in NameSpace<");
        message.append(nameSpace);
        message.append(">");
        return message.toString();
    }
}
