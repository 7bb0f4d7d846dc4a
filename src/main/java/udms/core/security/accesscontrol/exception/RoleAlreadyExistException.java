/*
 * Checked exception naming a role, user or group that already exists. getMessage builds its text
 * from the stored id rather than from a superclass message.
 */
package udms.core.security.accesscontrol.exception;

public class RoleAlreadyExistException extends Exception {
	
	private String roleId;
	
	private static final long serialVersionUID = 4054980408835068423L;

	public RoleAlreadyExistException(String roleId) {
		this.roleId = roleId;
	}
	
	public String getRoleId() {
		return roleId;
	}

	@Override
	public String getMessage() {
		return new StringBuilder()
				.append("Role ( User / Group ) Already Exist : ").append(roleId)
				.toString();
	}
}
