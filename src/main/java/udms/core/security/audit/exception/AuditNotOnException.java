/*
 * Checked exception whose message is a fixed prefix followed by the given identifier.
 */
package udms.core.security.audit.exception;

public class AuditNotOnException extends Exception {
	private static final long serialVersionUID = 3070057068244270759L;

	public AuditNotOnException(String ctsId) {
		super(new StringBuilder("Audit NOT set on : ").append(ctsId).toString());
	}
}
