package udms.core.security.accesscontrol;

/**
 * row: <roleid>+<type><operationTarget>+<op>
 * value: GrantOption (grantors)
 */
public class RolePrivTableColumns {
	/**
	 * Qualifier holding the serialized grantor set written by DataMaker.rolePrivData.
	 */
	public static final String GRANTORS = "grantors";
}
