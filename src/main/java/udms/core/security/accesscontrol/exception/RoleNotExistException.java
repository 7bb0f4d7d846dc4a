/*
 * Checked exception naming a role, user or group that does not exist. getMessage appends the
 * stored id, printed as "null" if none was given.
 */
package udms.core.security.accesscontrol.exception;

public class RoleNotExistException extends Exception {

	private String roleId;
	
	private static final long serialVersionUID = 59405045157212660L;
	
	public RoleNotExistException(String roleId) {
		this.roleId = roleId;
	}
	
	public String getRoleId() {
		return roleId;
	}

	@Override
	public String getMessage() {
		return new StringBuilder()
				.append("Role ( User / Group ) NOT Exist : ").append(roleId)
				.toString();
	}
}
