/*
 * Marks a CTS that other CTS still use. It is one of the CTSRelianceException cases, and its
 * message is built from the stored QName.
 */
package udms.core.repository.exception;

import udms.core.repository.api.QName;

public class CTSOnCTSException extends CTSRelianceException
{
    private final QName ctsName;

    public CTSOnCTSException(QName ctsName)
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
        // ctsName must be non-null, because toString() is called on it. Name X yields "CTS <X> is
        // used by other CTS".
        message.append(ctsName.toString());
        message.append("> is used by other CTS");
        return message.toString();
    }
}
