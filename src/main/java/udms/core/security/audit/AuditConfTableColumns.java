/*
 * Names the exceptions column of the audit configuration table.
 */
package udms.core.security.audit;

public class AuditConfTableColumns {
	public static final String EXCEPTIONS = "exceptions";
}
