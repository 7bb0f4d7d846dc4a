/*
 * Operation kinds used in audit rules and log rows, each with the id string stored in HBase; getOp
 * maps a stored id back and returns null for any other string.
 */
package udms.core.security.audit;

/**
 * This is an enumerate of several types of operations on udms
 * 
 */
public enum AuditOperationType {
	ALL ("0"), INSERT ("1"), SHOW ("2"), SELECT ("3"), 
	UPDATE ("4"), DELETE ("5");
	
	private final String id;
	
	private AuditOperationType(String id) {
		this.id = id;
	}
	
	public String getId() {
		return this.id;
	}

	public static AuditOperationType getOp(String s) {
		if (s.equals("0"))
			return ALL;
		if (s.equals("1"))
			return INSERT;
		if (s.equals("2"))
			return SHOW;
		if (s.equals("3"))
			return SELECT;
		if (s.equals("4"))
			return UPDATE;
		if (s.equals("5"))
			return DELETE;
		else return null;
	}
	
}
