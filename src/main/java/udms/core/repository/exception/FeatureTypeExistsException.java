/*
 * Reports that a feature type QName already exists. The name is stored once and read back through
 * getFeatureType and getMessage.
 */
package udms.core.repository.exception;

import udms.core.repository.api.QName;

public class FeatureTypeExistsException extends RepositoryException
{
    private final QName featureTypeName;

    public FeatureTypeExistsException(QName featureTypeName)
    {
        this.featureTypeName = featureTypeName;
    }

    public QName getFeatureType()
    {
        return featureTypeName;
    }

    /**
     * Overrides Throwable.getMessage, so printed traces show this text. Name T gives "FeatureType
     * <T> already exists", and null prints as "null".
     */
    public String getMessage()
    {
        StringBuilder message = new StringBuilder();

        message.append("FeatureType <");
        message.append(featureTypeName);
        message.append("> ");
        message.append("already exists");

        return message.toString();
    }
}
