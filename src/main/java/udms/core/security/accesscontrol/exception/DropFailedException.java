/*
 * Checked exception for a role that could not be dropped, carrying the role id and a detail text.
 * getMessage joins them as "Failed to Drop Role : <roleId> | <detail>", printing null fields as
 * "null".
 */
package udms.core.security.accesscontrol.exception;

public class DropFailedException extends Exception {

	private String roleId;
	private String detail;
	
	private static final long serialVersionUID = -3829156124258233971L;
	
	public static final String STILLHASPRIV = "Role still hold some privileges";
	
	public DropFailedException(String roleId, String detail) {
		this.roleId = roleId;
		this.detail = detail;
	}
	
	public String getRoleId() {
		return roleId;
	}

	public String getDetail() {
		return detail;
	}
	
	@Override
	public String getMessage() {
		return new StringBuilder()
				.append("Failed to Drop Role : ").append(roleId)
				.append(" | ").append(detail)
				.toString();
	}
}
