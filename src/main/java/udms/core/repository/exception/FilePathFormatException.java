/*
 * Checked exception with fixed text. It extends Exception directly, so catch blocks for
 * RepositoryException do not catch it.
 */
package udms.core.repository.exception;

public class FilePathFormatException extends Exception
{
    public String getMessage()
    {
        return "Wrong File Path Format";
    }
}
