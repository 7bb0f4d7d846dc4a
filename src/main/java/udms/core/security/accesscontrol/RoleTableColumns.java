package udms.core.security.accesscontrol;

/**
 * Column qualifiers of the role table; the row key is the role name.
 */
public class RoleTableColumns {
	/**
	 * These strings must equal the qualifiers DataMaker writes as literals, or cells written one
	 * way will not be found the other way.
	 */
	public static final String SUPERUSER = "superuser";
	public static final String CREATEROLE = "createRole";
	public static final String CREATENAMESPACE = "createNamespace";
	public static final String DEFINITIONANAGER = "definitionManager";
	public static final String PLUGINMANAGER = "pluginManager";
	public static final String LOGIN = "login";
	public static final String PASSWORD = "password";
	public static final String GRANTORSET = "grantorSet";
	public static final String MEMBERSET = "memberSet";
	
}
