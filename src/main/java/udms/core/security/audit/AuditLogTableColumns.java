/*
 * Column names for the fields of an audit log row; the cds id column is "cds".
 */
package udms.core.security.audit;

public class AuditLogTableColumns {
	public static final String TIME = "time";
	public static final String USER = "user";
	public static final String CDSID = "cds";
	public static final String OPERATION = "operation";
}
