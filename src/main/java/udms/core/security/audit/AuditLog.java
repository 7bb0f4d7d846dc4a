/*
 * Holds one audited operation (time in milliseconds, user, cds id and operation type) and prints
 * it as a pipe-separated line.
 */
package udms.core.security.audit;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class AuditLog {
	private long time;
	private String user;
	private String cdsId;
	private AuditOperationType op;
	
	public AuditLog(long time, String user, String cdsId, AuditOperationType op) {
		this.time = time;
		this.user = user;
		this.cdsId = cdsId;
		this.op = op;
	}

	public long getTime() {
		return time;
	}

	public String getUser() {
		return user;
	}

	public String getCdsId() {
		return cdsId;
	}

	public AuditOperationType getOp() {
		return op;
	}
	
	public String toString(){
		Date date = new Date(time);
		// A new formatter per call avoids sharing SimpleDateFormat across threads; the JVM default
		// time zone applies, so time 0 in UTC prints "1970-01-01 00:00:00".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return simpleDateFormat.format(date) + " | " + user + " | " + cdsId + " | " + op.name();
	}
	
}
