/*
 * Signals that no view exists under the given QName. The QName is exposed by getViewName and
 * embedded in the message.
 */
package udms.core.repository.exception;

import udms.core.repository.api.QName;

public class ViewNotFoundException extends RepositoryException
{
    private final QName viewName;

    public ViewNotFoundException(QName viewName)
    {
        this.viewName = viewName;
    }

    public QName getViewName()
    {
        return viewName;
    }

    public String getMessage()
    {
        StringBuilder message = new StringBuilder();
        message.append("View <");
        // viewName must be non-null, since toString() is called directly. Name V gives "View <V>
        // does not exist".
        message.append(viewName.toString());
        message.append("> does not exist");
        return message.toString();
    }
}
