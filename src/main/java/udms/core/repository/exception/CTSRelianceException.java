/*
 * Common parent of CTSOnCDSException, CTSOnCTSException, CTSOnDefinitionException and
 * CTSOnFeatureTypeException. Those subclasses use the no-argument constructor and override
 * getMessage, while these constructors forward to RepositoryException.
 */
package udms.core.repository.exception;

public class CTSRelianceException extends RepositoryException
{
    public CTSRelianceException() {
    }
    public CTSRelianceException(String message, Throwable cause) {
        super(message, cause);
    }

    public CTSRelianceException(String message) {
        super(message);
    }

    public CTSRelianceException(Throwable cause) {
        super(cause);
    }

}
