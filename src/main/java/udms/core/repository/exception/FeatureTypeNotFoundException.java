/*
 * Signals that no feature type exists under the given QName. getName returns that QName, and
 * getMessage renders it into the error text.
 */
package udms.core.repository.exception;

import udms.core.repository.api.QName;

public class FeatureTypeNotFoundException extends RepositoryException
{
    private final QName name;

    public QName getName()
    {
        return name;
    }

    public FeatureTypeNotFoundException(QName name){
        this.name = name;
    }

    /**
     * Name T yields "FeatureType <T> does not exist". append(Object) renders a null name as
     * "null".
     */
    @Override
    public String getMessage()
    {
        StringBuilder message = new StringBuilder();

        message.append("FeatureType <");
        message.append(name);
        message.append("> ");
        message.append("does not exist");

        return message.toString();
    }


}
