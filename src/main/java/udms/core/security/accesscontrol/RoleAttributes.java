/*
 * Mutable holder for a role's six flags and its password; DataMaker.roleData builds one with every
 * flag true and writes each getter's value to its own column of the role table. The no-argument
 * constructor yields every flag false and an empty password. toString prints a header line and
 * then one line per flag, as FLAG or NOFLAG, and leaves out the password.
 */
package udms.core.security.accesscontrol;

/**
 *		
 * Superuser: no privilege limit
 * CreateRole: able to create Role
 * CreateNamespace: able to create Namespace
 * DefinitionManager: manage all F-Type definitions, 
 * PluginManager: manage all plugins,
 * Login: able to login in
 * 
 */
public class RoleAttributes {
	private boolean superuser;
	private boolean createRole;
	private boolean createNamespace;
	private boolean definitionManager;
	private boolean pluginManager;
	private boolean login;
	private String password;
	
	
	public RoleAttributes(){
		superuser = false;
		createRole = false;
		createNamespace =false;
		definitionManager = false;
		pluginManager =false;
		login = false;
		password = "";
	}

	/**
	 * The parameter names differ from the fields: createtb sets createRole and createdb sets
	 * createNamespace, and the parameters follow the field order.
	 */
	public RoleAttributes(boolean superuser, boolean createtb,
			boolean createdb, boolean definitionmng, boolean pluginmng,
			boolean login, String password) {
		this.superuser = superuser;
		this.createRole = createtb;
		this.createNamespace = createdb;
		this.definitionManager = definitionmng;
		this.pluginManager = pluginmng;
		this.login = login;
		// Only the constructor normalizes null to ""; setPassword stores whatever it is given,
		// null included.
		if (password==null) {
			this.password = "";
		} else {
			this.password = password;
		}
	}

	public boolean isSuperuser() {
		return superuser;
	}

	public void setSuperuser(boolean superuser) {
		this.superuser = superuser;
		new RoleAttributes(true, true, true, true, true, true, null);
	}

	public boolean canCreateRole() {
		return createRole;
	}

	public void setCreateRole(boolean createRole) {
		this.createRole = createRole;
	}

	public boolean canCreateNamespace() {
		return createNamespace;
	}

	public void setCreateNamespace(boolean createNamespace) {
		this.createNamespace = createNamespace;
	}

	public boolean isDefinitionManager() {
		return definitionManager;
	}

	public void setDefinitionManager(boolean definitionManager) {
		this.definitionManager = definitionManager;
	}

	public boolean isPluginManager() {
		return pluginManager;
	}

	public void setPluginManager(boolean pluginManager) {
		this.pluginManager = pluginManager;
	}
	public boolean canLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	@Override
	public String toString() {
		// For a default instance the flag lines read NOSUPERUSER through NOLOGIN, and the last
		// line has no trailing newline.
		StringBuffer sb = new StringBuffer();
		sb.append("[ Role Attributes ] ##############################################################################\n");
		sb.append(superuser?"SUPERUSER":"NOSUPERUSER").append("\n");
		sb.append(createRole?"CREATEROLE":"NOCREATEROLE").append("\n");
		sb.append(createNamespace?"CREATENAMESPACE":"NOCREATENAMESPACE").append("\n");
		sb.append(definitionManager?"DEFINITIONMANAGER":"NODEFINITIONMANAGER").append("\n");
		sb.append(pluginManager?"PLUGINMANAGER":"NOPLUGINMANAGER").append("\n");
		sb.append(login?"LOGIN":"NOLOGIN");
		
		return sb.toString();
	}
}
