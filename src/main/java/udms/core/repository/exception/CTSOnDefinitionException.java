/*
 * Reports that a definition still exists on a CTS, as a CTSRelianceException. The stored QName is
 * the only data the message uses.
 */
package udms.core.repository.exception;

import udms.core.repository.api.QName;

public class CTSOnDefinitionException extends CTSRelianceException
{
    private final QName ctsName;

    public CTSOnDefinitionException(QName ctsName)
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
        message.append("Definition exists on CTS <");
        // Requires a non-null ctsName for the direct toString() call. Name X gives "Definition
        // exists on CTS <X>".
        message.append(ctsName.toString());
        message.append(">");
        return message.toString();
    }
}
