/*
 * Reports that a view QName already exists. The name is stored once and reused by the getter and
 * the message.
 */
package udms.core.repository.exception;

import udms.core.repository.api.QName;

public class ViewExistsException extends RepositoryException
{
    private final QName viewName;

    public ViewExistsException(QName ctsName)
    {
        this.viewName = ctsName;
    }

    /**
     * Returns the stored view QName, the same value the message prints.
     */
    public QName getCTSName()
    {
        return viewName;
    }

    /**
     * Name V gives "View <V> already exists". append(Object) prints "null" for a null name.
     */
    @Override
    public String getMessage()
    {
        StringBuilder message = new StringBuilder();

        message.append("View <");
        message.append(viewName);
        message.append("> ");
        message.append("already exists");

        return message.toString();
    }
}
