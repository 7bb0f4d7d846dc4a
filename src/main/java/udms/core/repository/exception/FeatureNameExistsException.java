/*
 * Reports that a feature name is already taken. The name given to the constructor is kept for
 * getFeatureName and for the message.
 */
package udms.core.repository.exception;

public class FeatureNameExistsException extends RepositoryException {
    private final String featureName;
    public FeatureNameExistsException(String featureTypeName) {
        this.featureName = featureTypeName;
    }

    public String getFeatureName()
    {
        return featureName;
    }

    /**
     * Builds the text fresh on each call. For example, "age" gives "FeatureName <age> already
     * exists", and a null name prints as "null".
     */
    public String getMessage()
    {
        StringBuilder message = new StringBuilder();

        message.append("FeatureName <");
        message.append(featureName);
        message.append("> ");
        message.append("already exists");

        return message.toString();
    }
}
