/*
 * Signals that a feature name does not exist. The string passed in is stored, returned by
 * getFeatureName and embedded in the message.
 */
package udms.core.repository.exception;

public class FeatureNameNotFoundException extends RepositoryException
{
    private final String featureName;

    public String getFeatureName(){return featureName;}

    public FeatureNameNotFoundException(String featureTypeName) {
        this.featureName = featureTypeName;
    }

    /**
     * Name "age" yields "FeatureName <age> does not exist". Because append is used, a null name
     * prints as "null" instead of failing.
     */
    public String getMessage()
    {
        StringBuilder message = new StringBuilder();

        message.append("FeatureName <");
        message.append(featureName);
        message.append("> ");
        message.append("does not exist");

        return message.toString();
    }
}
