/*
 * Signals that no CTS exists under the given QName. getMessage builds "CTS <name> does not exist"
 * from the stored name on each call.
 */
package udms.core.repository.exception;

import udms.core.repository.api.QName;

public class CTSNotFoundException extends RepositoryException
{
    private final QName ctsName;

    public CTSNotFoundException(QName ctsName)
    {
        this.ctsName = ctsName;
    }

    public QName getCtsName()
    {
        return ctsName;
    }

    public String getMessage()
    {
        StringBuilder message = new StringBuilder();
        message.append("CTS <");
        // ctsName must be non-null here, because toString() is called on it directly rather than
        // letting append print "null".
        message.append(ctsName.toString());
        message.append("> does not exist");
        return message.toString();
    }
}
