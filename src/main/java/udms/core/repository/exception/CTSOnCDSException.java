/*
 * Refuses deletion of a CTS that still has CDS. As a CTSRelianceException it can be caught
 * together with the other CTS dependency refusals.
 */
package udms.core.repository.exception;

import udms.core.repository.api.QName;

public class CTSOnCDSException extends CTSRelianceException
{
    private final QName ctsName;

    public CTSOnCDSException(QName ctsName)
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
        message.append("You can not delete CTS <");
        // Requires a non-null ctsName, since toString() is called directly. Name X yields "You can
        // not delete CTS <X> with CDS".
        message.append(ctsName.toString());
        message.append("> with CDS");
        return message.toString();
    }

}
