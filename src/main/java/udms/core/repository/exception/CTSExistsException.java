/*
 * Reports that a CTS with a given QName already exists. The name is stored at construction, and
 * getMessage turns it into text each time it is called.
 */
package udms.core.repository.exception;

import udms.core.repository.api.QName;

public class CTSExistsException extends RepositoryException
{
    private final QName ctsName;

    public CTSExistsException(QName ctsName)
    {
        this.ctsName = ctsName;
    }

    public QName getCTSName()
    {
        return ctsName;
    }

    /**
     * Overrides Throwable.getMessage, so toString and stack traces show this text. For example,
     * name X gives "CTS <X> already exists". A null name prints as "null".
     */
    public String getMessage()
    {
        StringBuilder message = new StringBuilder();

        message.append("CTS <");
        message.append(ctsName);
        message.append("> ");
        message.append("already exists");

        return message.toString();
    }
}
