/*
 * Checked exception for a grant refused because it would form a loop between two roles. It keeps
 * the grantor and grantee, and getMessage names both, as in "... Loop between A and B".
 */
package udms.core.security.accesscontrol.exception;

public class LoopDetectedException extends Exception {

	private String grantor;
	private String grantee;
	
	private static final long serialVersionUID = -3359865015951689129L;
	
	public LoopDetectedException(String grantor, String grantee) {
		this.grantor = grantor;
		this.grantee = grantee;
	}
	
	public String getGrantor() {
		return grantor;
	}

	public String getGrantee() {
		return grantee;
	}

	@Override
	public String getMessage() {
		return new StringBuilder()
				.append("Grant Failed : There's a Loop between ")
				.append(grantor).append(" and ").append(grantee)
				.toString();
	}
}
