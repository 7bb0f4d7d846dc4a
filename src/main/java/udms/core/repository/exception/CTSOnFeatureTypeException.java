/*
 * Reports that a feature type still uses a CTS. It is a CTSRelianceException, so a single catch of
 * the parent type also handles it.
 */
package udms.core.repository.exception;

import udms.core.repository.api.QName;

public class CTSOnFeatureTypeException extends CTSRelianceException
{
    private final QName ctsName;

    public CTSOnFeatureTypeException(QName ctsName)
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
        // ctsName must be non-null here, since toString() is called on it. Name X yields "CTS <X>
        // is used by featuretype".
        message.append(ctsName.toString());
        message.append("> is used by featuretype");
        return message.toString();
    }

}
