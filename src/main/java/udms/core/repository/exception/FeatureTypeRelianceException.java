/*
 * Refuses an operation on a feature type that a CTS still uses. It extends RepositoryException
 * directly, so catching CTSRelianceException does not cover it.
 */
package udms.core.repository.exception;

import udms.core.repository.api.QName;

public class FeatureTypeRelianceException extends RepositoryException
{
    private  final QName featureTypeName;

    public FeatureTypeRelianceException(QName featuretypeName)
    {
        this.featureTypeName=featuretypeName;
    }

    public QName getFeaturetypeName()
    {
        return featureTypeName;
    }

    @Override
    public String getMessage() {
        StringBuilder message = new StringBuilder();

        message.append("FeatureType <");
        // featureTypeName must be non-null, since toString() is called on it. Name T gives
        // "FeatureType <T> is used by CTS".
        message.append(featureTypeName.toString());
        message.append("> is used by CTS");

        return message.toString();
    }
}
