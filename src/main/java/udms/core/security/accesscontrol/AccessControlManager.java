package udms.core.security.accesscontrol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.security.accesscontrol.OperationTypes.CtsOp;
import udms.core.security.accesscontrol.OperationTypes.NamespaceOp;
import udms.core.security.accesscontrol.OperationTypes.ViewOp;
import udms.core.security.accesscontrol.cache.ReadOnlyCache;
import udms.core.security.accesscontrol.cache.RoleCache;
import udms.core.security.accesscontrol.exception.DropFailedException;
import udms.core.security.accesscontrol.exception.LoginException;
import udms.core.security.accesscontrol.exception.LoopDetectedException;
import udms.core.security.accesscontrol.exception.NoPermissionException;
import udms.core.security.accesscontrol.exception.RoleAlreadyExistException;
import udms.core.security.accesscontrol.exception.RoleNotExistException;
import udms.core.security.accesscontrol.privilege.CtsPriv;
import udms.core.security.accesscontrol.privilege.NamespacePriv;
import udms.core.security.accesscontrol.privilege.Privilege;
import udms.core.security.accesscontrol.privilege.ViewPriv;
import udms.core.security.accesscontrol.updater.PrivUpdater;
import udms.core.security.encryption.EncryptUtils;
import udms.core.udbc.session.api.SessionManager;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.HBaseTableFactory.RolePriv_Cf;
import udms.core.utils.HBaseTableFactory.Role_Cf;
import udms.core.utils.ObjectUtils;

/**
 * Maintenance of the accessControl system tables
 * (role, rolepriv) and access control
 * logic and other operations
 * 
 * AccessControlManager will get the SessionInfo of the user-session from the SessionManager
 */
public class AccessControlManager 
{
	public static final Logger LOG = Logger.getLogger(AccessControlManager.class);
	
	private SessionManager sessionManager;
	private HBaseTableFactory factory;

	private HTableInterface roleTable;
	private HTableInterface rolePrivTable;

	private PrivUpdater updater;
	
	private Map<UUID, RoleCache> roleCacheMap;
	
	/**
	 * AccessControlManager Constructor
	 * @param adminPassword the password the 'admin' role gets when the first start creates it
	 * @throws IOException 
	 */
	public AccessControlManager(SessionManager sessionManager, HBaseTableFactory factory, String adminPassword) throws IOException
	{
		this.sessionManager = sessionManager;
		this.factory = factory;

		roleTable = this.factory.getTable( HBaseTableFactory.UDMS_Table.ROLE_TABLE );
		rolePrivTable = this.factory.getTable( HBaseTableFactory.UDMS_Table.ROLEPRIV_TABLE );

		updater = new PrivUpdater(sessionManager, rolePrivTable);
		
		roleCacheMap = new HashMap<UUID, RoleCache>();
		
		// check whether the 'admin' role exists in 'role' table
		checkAdmin(adminPassword);
	}
	
	/**
	 * get PrivUpdater
	 * @return updater
	 */
	public PrivUpdater getUpdater()
	{
		return updater;
	}
	
	/**
	 * check whether the 'admin' role exists in 'role' table
	 * @throws IOException 
	 */
	private void checkAdmin(String adminPassword) throws IOException
	{
		Get get = new Get("admin".getBytes());
		Result r = roleTable.get(get);
		if(r.isEmpty()) // no 'admin' user exists, create
		{
			Put put = new Put("admin".getBytes());
			put.add(Role_Cf.ROLEINFO.bytes, "superuser".getBytes(), Bytes.toBytes(true));
			put.add(Role_Cf.ROLEINFO.bytes, "createRole".getBytes(), Bytes.toBytes(true));
			put.add(Role_Cf.ROLEINFO.bytes, "createNamespace".getBytes(), Bytes.toBytes(true));
			put.add(Role_Cf.ROLEINFO.bytes, "definitionManager".getBytes(), Bytes.toBytes(true));
			put.add(Role_Cf.ROLEINFO.bytes, "pluginManager".getBytes(), Bytes.toBytes(true));
			put.add(Role_Cf.ROLEINFO.bytes, "login".getBytes(), Bytes.toBytes(true));
			put.add(Role_Cf.ROLEINFO.bytes, "password".getBytes(), EncryptUtils.encryptPwd(adminPassword).getBytes());
			
			roleTable.put(put);
		}
	}
	
	/**
	 * check whether the roleId already exists 
	 * @param roleId
	 * @return true - role existed
	 * 			false - role not exists
	 * @throws IOException
	 */
	private boolean existRole(String roleId) throws IOException
	{
		Get get = new Get(roleId.getBytes());
		Result r = roleTable.get(get);
		if(r.isEmpty())
		{
			return false;
		}
		return true;
	}
	
	/**
	 * check whether the user is a superuser
	 * @param userId
	 * @return true - if the user has 'superuser' attribute
	 * @throws IOException
	 */
	private boolean isSuperuser(String userId) throws IOException
	{
		Get get = new Get(userId.getBytes());
		get.addColumn(Role_Cf.ROLEINFO.bytes, "superuser".getBytes());
		Result r = roleTable.get(get);
		boolean superuser = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "superuser".getBytes()));
		return superuser;
	}
	/**
	 * check whether the user is a superuser
	 * @param sessionId
	 * @return true - if the user has 'superuser' attribute
	 * @throws IOException
	 * @throws SessionExpiredException 
	 * @throws SessionNotFoundException 
	 */
	private boolean isSuperuser(UUID sessionId) throws IOException, SessionExpiredException, SessionNotFoundException
	{
		RoleCache cache = roleCacheMap.get(sessionId);
		if(cache == null) // if the roleCache doesn't exist, create
		{
			// create
			cache = setRoleCache(sessionId, sessionManager.getUserName(sessionId));
		}
		
		return cache.getAttrs().isSuperuser();
	}
	
	/**
	 * check whether the role has role-privileges, such as CURD a role
	 * privileges includes 'createRole' or 'superuser'
	 * @param sessionId
	 * @throws IOException
	 */
	private boolean hasRolePrivileges(UUID sessionId) throws IOException, SessionExpiredException, SessionNotFoundException
	{
		RoleCache cache = roleCacheMap.get(sessionId);
		if(cache == null) // if the roleCache doesn't exist, create
		{
			// create
			cache = setRoleCache(sessionId, sessionManager.getUserName(sessionId));
		}
		
		RoleAttributes attrs = cache.getAttrs();
		if(attrs.isSuperuser() || attrs.canCreateRole())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * create a role(user/group) with specified roleId and attributes
	 * @param sessionId
	 * @param roleId
	 * @param roleAttrs
	 * @throws IOException 
	 * @throws RoleAlreadyExistException 
	 * @throws NoPermissionException 
	 * @throws SessionExpiredException 
	 * @throws SessionNotFoundException 
	 */
	public void createRole(UUID sessionId, String roleId, RoleAttributes roleAttrs)  throws IOException, RoleAlreadyExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException
	{
		createRole(sessionId, roleId, roleAttrs, false);
	}
	/**
	 * create a role(user/group) with specified roleId and attributes
	 * @param sessionId
	 * @param roleId
	 * @param roleAttrs
	 * @param isUser
	 * @throws IOException 
	 * @throws RoleAlreadyExistException 
	 * @throws NoPermissionException 
	 * @throws SessionExpiredException 
	 * @throws SessionNotFoundException 
	 */
	public void createRole(UUID sessionId, String roleId, RoleAttributes roleAttrs, boolean isUser) throws IOException, RoleAlreadyExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException
	{
		// check whether the user has the corresponding privileges
		if(!hasRolePrivileges(sessionId))
		{
			LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
			throw new NoPermissionException(sessionId);
		}
		// check whether the role already exists
		if(existRole(roleId))
		{
			LOG.debug("Role ( User / Group ) Already Exist : " + roleId);
			throw new RoleAlreadyExistException(roleId);
		}
		
		// check if the creator is a superuser when create a superuser for grant
		if(roleAttrs.isSuperuser())
		{
			if(!isSuperuser(sessionId))
			{
				LOG.debug("No Permission For This Operation, sessionId : " + sessionId + " | " + "A superuser must be operated by another superuser");
				throw new NoPermissionException(sessionId, "A superuser must be operated by another superuser");
			}
		}

		// okay, now let's create the role & write the attributes to 'role' table
		Put put = new Put(roleId.getBytes());
		put.add(Role_Cf.ROLEINFO.bytes, "superuser".getBytes(), Bytes.toBytes(roleAttrs.isSuperuser()));
		put.add(Role_Cf.ROLEINFO.bytes, "createRole".getBytes(), Bytes.toBytes(roleAttrs.canCreateRole()));
		put.add(Role_Cf.ROLEINFO.bytes, "createNamespace".getBytes(), Bytes.toBytes(roleAttrs.canCreateNamespace()));
		put.add(Role_Cf.ROLEINFO.bytes, "definitionManager".getBytes(), Bytes.toBytes(roleAttrs.isDefinitionManager()));
		put.add(Role_Cf.ROLEINFO.bytes, "pluginManager".getBytes(), Bytes.toBytes(roleAttrs.isPluginManager()));
		if(isUser)
		{
			put.add(Role_Cf.ROLEINFO.bytes, "login".getBytes(), Bytes.toBytes(true));
		}
		else
		{
			put.add(Role_Cf.ROLEINFO.bytes, "login".getBytes(), Bytes.toBytes(false));
		}
		put.add(Role_Cf.ROLEINFO.bytes, "password".getBytes(), roleAttrs.getPassword().getBytes());
		
		roleTable.put(put);
	}
	
	/**
	 * update a role's attribute
	 * @param sessionId
	 * @param roleId
	 * @param roleAttrs
	 * @throws RoleNotExistException
	 * @throws IOException
	 * @throws NoPermissionException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public void updateRole(UUID sessionId, String roleId, RoleAttributes roleAttrs) throws RoleNotExistException, IOException, NoPermissionException, SessionExpiredException, SessionNotFoundException
	{
		if(roleId.equals("admin"))
		{
			LOG.debug("No Permission For This Operation, sessionId : " + sessionId + " | " + "The 'admin' user could NOT be updated / droped");
			throw new NoPermissionException(sessionId, "The 'admin' user could NOT be updated / droped");
		}
		
		// check whether the user has the corresponding privileges
		if(!hasRolePrivileges(sessionId))
		{
			LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
			throw new NoPermissionException(sessionId);
		}
		// check whether the role exists
		if(!existRole(roleId))
		{
			LOG.debug("Role ( User / Group ) NOT Exist : " + roleId);
			throw new RoleNotExistException(roleId);
		}
		
		// check if the modifier is a superuser when modify a superuser
		if(roleAttrs.isSuperuser() || isSuperuser(roleId))
		{
			if(!isSuperuser(sessionId))
			{
				LOG.debug("No Permission For This Operation, sessionId : " + sessionId + " | " + "A superuser must be operated by another superuser");
				throw new NoPermissionException(sessionId, "A superuser must be operated by another superuser");
			}
		}
		
		// okay, now let's modify the role's attribute and write to roleTable
		Put put = new Put(roleId.getBytes());
		put.add(Role_Cf.ROLEINFO.bytes, "superuser".getBytes(), Bytes.toBytes(roleAttrs.isSuperuser()));
		put.add(Role_Cf.ROLEINFO.bytes, "createRole".getBytes(), Bytes.toBytes(roleAttrs.canCreateRole()));
		put.add(Role_Cf.ROLEINFO.bytes, "createNamespace".getBytes(), Bytes.toBytes(roleAttrs.canCreateNamespace()));
		put.add(Role_Cf.ROLEINFO.bytes, "definitionManager".getBytes(), Bytes.toBytes(roleAttrs.isDefinitionManager()));
		put.add(Role_Cf.ROLEINFO.bytes, "pluginManager".getBytes(), Bytes.toBytes(roleAttrs.isPluginManager()));
		put.add(Role_Cf.ROLEINFO.bytes, "login".getBytes(), Bytes.toBytes(roleAttrs.canLogin()));
		put.add(Role_Cf.ROLEINFO.bytes, "password".getBytes(), roleAttrs.getPassword().getBytes());
		
		roleTable.put(put);
		
	}
	
	/**
	 * drop a role
	 * @param sessionId
	 * @param roleId
	 * @throws IOException
	 * @throws RoleNotExistException
	 * @throws NoPermissionException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 * @throws DropFailedException 
	 */
	public void dropRole(UUID sessionId, String roleId) throws IOException, RoleNotExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException, DropFailedException
	{
		if(roleId.equals("admin"))
		{
			LOG.debug("No Permission For This Operation, sessionId : " + sessionId + " | " + "The 'admin' user could NOT be updated / droped");
			throw new NoPermissionException(sessionId, "The 'admin' user could NOT be updated / droped");
		}
		
		// check whether the user has the corresponding privileges
		if(!hasRolePrivileges(sessionId))
		{
			LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
			throw new NoPermissionException(sessionId);
		}
		// check whether the role exists
		if(!existRole(roleId))
		{
			LOG.debug("Role ( User / Group ) NOT Exist : " + roleId);
			throw new RoleNotExistException(roleId);
		}
		
		// check if the dropper is a superuser when dropping a superuser
		if(getRoleAttributes(sessionId, roleId).isSuperuser())
		{
			if(!isSuperuser(sessionId))
			{
				LOG.debug("No Permission For This Operation, sessionId : " + sessionId + " | " + "A superuser must be operated by another superuser");
				throw new NoPermissionException(sessionId, "A superuser must be operated by another superuser");
			}
		}
		
		// check if the role still holds some privileges, if yes -> raise exception 
		if(stillHasPriv(roleId))
		{
			LOG.debug("Failed to Drop Role : " + roleId + " | " + "Role still hold some privileges");
			throw new DropFailedException(roleId, "Role still hold some privileges");
		}
		
		// modify memberSet for elements in grantorSet
		Set<String> grantors = getGrantorSet(roleId);
		for(String grantor : grantors)
		{
			updateMemberSet(grantor, roleId, false);
		}
		// modify grantorSet for elements in memberSet
		Set<String> members = getMemberSet(roleId);
		for(String member : members)
		{
			updateGrantorSet(roleId, member, false);
		}
		
		// delete the row of this role in roleTable
		Delete delete = new Delete(roleId.getBytes());
		roleTable.delete(delete);
		
	}
	
	/**
	 * get a role's attributes
	 * @param sessionId
	 * @param roleId
	 * @throws IOException
	 * @throws RoleNotExistException
	 * @throws NoPermissionException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public RoleAttributes getRoleAttributes(UUID sessionId, String roleId) throws IOException, RoleNotExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException
	{
		// check whether the user has the corresponding privileges
		if(!hasRolePrivileges(sessionId))
		{
			LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
			throw new NoPermissionException(sessionId);
		}
		// check whether the role exists
		if(!existRole(roleId))
		{
			LOG.debug("Role ( User / Group ) NOT Exist : " + roleId);
			throw new RoleNotExistException(roleId);
		}
		
		// okay, get attributes from 'role' table
		Get get = new Get(roleId.getBytes());
		Result r = roleTable.get(get);
		boolean superuser = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "superuser".getBytes()));
		boolean createRole = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "createRole".getBytes()));
		boolean createNamespace = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "createNamespace".getBytes()));
		boolean definitionManager = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "definitionManager".getBytes()));
		boolean pluginManager = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "pluginManager".getBytes()));
		boolean login = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "login".getBytes()));
		String password = Bytes.toString(r.getValue(Role_Cf.ROLEINFO.bytes, "password".getBytes()));
		
		RoleAttributes roleAttrs = new RoleAttributes();
		roleAttrs.setSuperuser(superuser);
		roleAttrs.setCreateRole(createRole);
		roleAttrs.setCreateNamespace(createNamespace);
		roleAttrs.setDefinitionManager(definitionManager);
		roleAttrs.setPluginManager(pluginManager);
		roleAttrs.setLogin(login);
		roleAttrs.setPassword(password);
		
		return roleAttrs;
	}
	
	/**
	 * check whether the user exists(use the same table of role)
	 * @param userId
	 * @throws IOException
	 */
	private boolean existUser(String userId) throws IOException
	{
		return existRole(userId);
	}
	
	/**
	 * create a user
	 * @param sessionId
	 * @param userId
	 * @param roleAttrs
	 * @throws IOException
	 * @throws RoleAlreadyExistException
	 * @throws NoPermissionException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public void createUser(UUID sessionId, String userId, RoleAttributes roleAttrs) throws IOException, RoleAlreadyExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException
	{
		createRole(sessionId, userId, roleAttrs, true);
	}
	
	/**
	 * change a user's password
	 * the user with create-role privileges could set any user's password, 
	 * the user him/herself could change the password of his/her own
	 * @param sessionId
	 * @param userId		empty()/currentUserId - changing the password of the session user
	 * @param password
	 * @throws IOException
	 * @throws RoleNotExistException
	 * @throws NoPermissionException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public void changePassword(UUID sessionId, String userId, String password) throws IOException, RoleNotExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException
	{
		boolean self = false;
		
		// check whether the session user is the changed user
		String currentUserId = sessionManager.getUserName(sessionId);
		if(userId.isEmpty() || currentUserId.equals(userId))
		{
			self = true;
			userId = currentUserId;
		}
		if(!self)
		{
			// check whether user has create-role privileges
			if(!hasRolePrivileges(sessionId))
			{
				LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
				throw new NoPermissionException(sessionId);
			}
			// check whether the user exists
			if(!existUser(userId))
			{
				LOG.debug("Role ( User / Group ) NOT Exist : " + userId);
				throw new RoleNotExistException(userId);
			}
			// check if the modifier is a superuser when modify a superuser
			if(isSuperuser(userId))
			{
				if(!isSuperuser(sessionId))
				{
					LOG.debug("No Permission For This Operation, sessionId : " + sessionId + " | " + "A superuser must be operated by another superuser");
					throw new NoPermissionException(sessionId, "A superuser must be operated by another superuser");
				}
			}
		}
		// okay, now let's change the user's password as argued
		Put put = new Put(userId.getBytes());
		put.add(Role_Cf.ROLEINFO.bytes, "password".getBytes(), password.getBytes());
		
		roleTable.put(put);
	}
	
	/**
	 * update a user's attributes
	 * @param sessionId
	 * @param userId
	 * @param roleAttrs
	 * @throws RoleNotExistException
	 * @throws IOException
	 * @throws NoPermissionException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public void updateUser(UUID sessionId, String userId, RoleAttributes roleAttrs) throws RoleNotExistException, IOException, NoPermissionException, SessionExpiredException, SessionNotFoundException
	{
		updateRole(sessionId, userId, roleAttrs);
	}
	
	/**
	 * drop a user
	 * @param sessionId
	 * @param userId
	 * @throws IOException
	 * @throws RoleNotExistException
	 * @throws NoPermissionException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 * @throws DropFailedException 
	 */
	public void dropUser(UUID sessionId, String userId) throws IOException, RoleNotExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException, DropFailedException
	{
		dropRole(sessionId, userId);
	}
	
	/**
	 * get a user's attributes
	 * @param sessionId
	 * @param userId
	 * @throws IOException
	 * @throws RoleNotExistException
	 * @throws NoPermissionException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public RoleAttributes getRoleAttributesForUser(UUID sessionId, String userId) throws IOException, RoleNotExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException
	{
		return getRoleAttributes(sessionId, userId);
	}
	
	/**
	 * create a group
	 * @param sessionId
	 * @param groupId
	 * @param roleAttrs
	 * @throws IOException
	 * @throws RoleAlreadyExistException
	 * @throws NoPermissionException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public void createGroup(UUID sessionId, String groupId, RoleAttributes roleAttrs) throws IOException, RoleAlreadyExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException
	{
		createRole(sessionId, groupId, roleAttrs, false);
	}
	
	/**
	 * update a group's attributes
	 * @param sessionId
	 * @param groupId
	 * @param roleAttrs
	 * @throws RoleNotExistException
	 * @throws IOException
	 * @throws NoPermissionException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public void updateGroup(UUID sessionId, String groupId, RoleAttributes roleAttrs) throws RoleNotExistException, IOException, NoPermissionException, SessionExpiredException, SessionNotFoundException
	{
		updateRole(sessionId, groupId, roleAttrs);
	}
	
	/**
	 * drop a group
	 * @param sessionId
	 * @param groupId
	 * @throws IOException
	 * @throws RoleNotExistException
	 * @throws NoPermissionException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 * @throws DropFailedException 
	 */
	public void dropGroup(UUID sessionId, String groupId) throws IOException, RoleNotExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException, DropFailedException
	{
		dropRole(sessionId, groupId);
	}
	
	/**
	 * get a group's attribute
	 * @param sessionId
	 * @param groupId
	 * @throws IOException
	 * @throws RoleNotExistException
	 * @throws NoPermissionException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public RoleAttributes getRoleAttributesForGroup(UUID sessionId, String groupId) throws IOException, RoleNotExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException
	{
		return getRoleAttributes(sessionId, groupId);
	}
	
	/**
	 * grant a role ( a role ( user / group ) ) to a role
	 * grantor -> grantee
	 * @param sessionId
	 * @param grantor
	 * @param grantee
	 * @throws IOException
	 * @throws RoleNotExistException
	 * @throws NoPermissionException
	 * @throws LoopDetectedException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public void grantRole(UUID sessionId, String grantor, String grantee) throws IOException, RoleNotExistException, NoPermissionException, LoopDetectedException, SessionExpiredException, SessionNotFoundException
	{
		// check whether user has corresponding privileges for this operation
		if(!hasRolePrivileges(sessionId))
		{
			LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
			throw new NoPermissionException(sessionId);
		}
		// check if the target role exists
		if(!existRole(grantor))
		{
			LOG.debug("Role ( User / Group ) NOT Exist : " + grantor);
			throw new RoleNotExistException(grantor);
		}
		if(!existRole(grantee))
		{
			LOG.debug("Role ( User / Group ) NOT Exist : " + grantee);
			throw new RoleNotExistException(grantee);
		}
		
		// judge if the grantor is the same as the grantee, if so -> return
		if(grantor.equals(grantee))
		{
			return; // do not grant and do not throw exception
		}
		
		// check if there's a cycle between grantor and grantee, if so -> throw LoopDetectedException
		checkLoop(grantor, grantee);
		
		/** 
		 * add grantee to grantor's memberSet, add grantor to grantee's grantorSet
		 * 
		 * check whether the grantor or grantee is a superuser, if so, check if the 
		 * session user is a superuser and throw if hasn't privileges to operate
		 */
		if(isSuperuser(grantor) || isSuperuser(grantee))
		{
			// check if the session user is a superuser too
			if(!isSuperuser(sessionId)) // the superuser attribute is needed to operate a superuser
			{
				LOG.debug("No Permission For This Operation, sessionId : " + sessionId + " | " + "A superuser must be operated by another superuser");
				throw new NoPermissionException(sessionId, "A superuser must be operated by another superuser");
			}
		}
		// update grantorSet for grantee
		updateGrantorSet(grantor, grantee, true);
		// update memberSet for grantor
		updateMemberSet(grantor, grantee, true);
	}
	
	/**
	 * grant a user to a role
	 * role -> user
	 * @param sessionId
	 * @param role
	 * @param user
	 * @throws IOException
	 * @throws RoleNotExistException
	 * @throws NoPermissionException
	 * @throws LoopDetectedException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public void grantUser(UUID sessionId, String role, String user) throws IOException, RoleNotExistException, NoPermissionException, LoopDetectedException, SessionExpiredException, SessionNotFoundException
	{
		grantRole(sessionId, role, user);
	}
	
	/**
	 * grant a group to a role
	 * role -> group
	 * @param sessionId
	 * @param role
	 * @param group
	 * @throws IOException
	 * @throws RoleNotExistException
	 * @throws NoPermissionException
	 * @throws LoopDetectedException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public void grantGroup(UUID sessionId, String role, String group) throws IOException, RoleNotExistException, NoPermissionException, LoopDetectedException, SessionExpiredException, SessionNotFoundException
	{
		grantRole(sessionId, role, group);
	}
	
	/**
	 * grant a privilege to a role
	 * @param sessionId
	 * @param roleId
	 * @param priv
	 * @throws IOException
	 * @throws NoPermissionException
	 * @throws RoleNotExistException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public void grant(UUID sessionId, String roleId, Privilege priv) throws IOException, NoPermissionException, RoleNotExistException, SessionExpiredException, SessionNotFoundException
	{
		// check whether the role exists
		if(!existRole(roleId))
		{
			LOG.debug("Role ( User / Group ) NOT Exist : " + roleId);
			throw new RoleNotExistException(roleId);
		}
		String userId = sessionManager.getUserName(sessionId);
		
		/**
		 * Case 1: ALL privileges
		 */
		if(priv instanceof NamespacePriv)
		{
			NamespacePriv p = (NamespacePriv)priv;
			String namespaceId = p.getNamespaceId();
			if(p.getOperationType().equals("ALL"))
			{
				// check which privilege the session-user has, for grant him corresponding privilege, not more or less
				List<String> list = getPrivList(sessionId, "namespace:", namespaceId);
				if(list.isEmpty())
				{
					LOG.debug("No Permission For This Operation, sessionId : " + sessionId + " | " + "This Role ( User / Group ) has no privilege");
					throw new NoPermissionException(sessionId, "This Role ( User / Group ) has no privilege");
				}
				for(String s : list)
				{
					NamespacePriv np = new NamespacePriv(namespaceId, OperationTypes.NamespaceOp.getOp(s));
					
					// get grantors from 'rolepriv' table
					Set<String> grantors = getGrantors(roleId, np);
					
					// add session-userId to grantors, here only regard the session-user as a single role.
					grantors.add(userId);
					
					// write to 'rolepriv' table
					// row : roleId+namespace:namespaceId+operationType ; cf : rolePrivInfo ; column : grantors ; value : grantors(set)
					Put put = new Put((roleId + "+" + "namespace:" + namespaceId + "+" + s).getBytes());
					put.add(RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes(), ObjectUtils.objectToByte(grantors));
					rolePrivTable.put(put);
				}
				return;
			}
			else
			{
				hasNamespacePrivilege(sessionId, namespaceId, p.getOperation(), false);
			}
			
			// get grantors from 'rolepriv' table
			Set<String> grantors = getGrantors(roleId, p);
			
			// add session-userId to grantors, here only regard the session-user as a single role
			grantors.add(userId);
			
			// write to 'rolepriv' table
			// row : roleId+namespace:namespaceId+operationType ; cf : rolePrivInfo ; column : grantors ; value : grantors(set)
			Put put = new Put((roleId + "+" + p.toString()).getBytes());
			put.add(RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes(), ObjectUtils.objectToByte(grantors));
			rolePrivTable.put(put);
		}
		else if(priv instanceof CtsPriv)
		{
			CtsPriv p = (CtsPriv)priv;
			String ctsId = p.getCtsId();
			if(p.getOperationType().equals("ALL"))
			{
				// check which privilege the session-user has, for grant him corresponding privilege, not more or less
				List<String> list = getPrivList(sessionId, "cts:", ctsId);
				if(list.isEmpty())
				{
					LOG.debug("No Permission For This Operation, sessionId : " + sessionId + " | " + "This Role ( User / Group ) has no privilege");
					throw new NoPermissionException(sessionId, "This Role ( User / Group ) has no privilege");
				}
				for(String s : list)
				{
					CtsPriv cp = new CtsPriv(ctsId, OperationTypes.CtsOp.getOp(s));
					
					// get grantors from 'rolepriv' table
					Set<String> grantors = getGrantors(roleId, cp);
					
					// add session-userId to grantors, here only regard the session-user as a single role.
					grantors.add(userId);
					
					// write to 'rolepriv' table
					// row : roleId+cts:ctsId+operationType ; cf : rolePrivInfo ; column : grantors ; value : grantors(set)
					Put put = new Put((roleId + "+" + "cts:" + ctsId + "+" + s).getBytes());
					put.add(RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes(), ObjectUtils.objectToByte(grantors));
					rolePrivTable.put(put);
				}
				return;
			}
			else
			{
				hasCTSPrivilege(sessionId, ctsId, p.getOperation(), false);
			}
			
			// get grantors from 'rolepriv' table
			Set<String> grantors = getGrantors(roleId, p);
			
			// add session-userId to grantors, here only regard the session-user as a single role
			grantors.add(userId);
			
			// write to 'rolepriv' table
			// row : roleId+cts:ctsId+operationType ; cf : rolePrivInfo ; column : grantors ; value : grantors(set)
			Put put = new Put((roleId + "+" + p.toString()).getBytes());
			put.add(RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes(), ObjectUtils.objectToByte(grantors));
			rolePrivTable.put(put);
		}
		else if(priv instanceof ViewPriv)
		{
			ViewPriv p = (ViewPriv)priv;
			String viewId = p.getViewId();
			if(p.getOperationType().equals("ALL"))
			{
				// check which privilege the session-user has, for grant him corresponding privilege, not more or less
				List<String> list = getPrivList(sessionId, "view:", viewId);
				if(list.isEmpty())
				{
					LOG.debug("No Permission For This Operation, sessionId : " + sessionId + " | " + "This Role ( User / Group ) has no privilege");
					throw new NoPermissionException(sessionId, "This Role ( User / Group ) has no privilege");
				}
				for(String s : list)
				{
					ViewPriv vp = new ViewPriv(viewId, OperationTypes.ViewOp.getOp(s));
					
					// get grantors from 'rolepriv' table
					Set<String> grantors = getGrantors(roleId, vp);
					
					// add session-userId to grantors, here only regard the session-user as a single role.
					grantors.add(userId);
					
					// write to 'rolepriv' table
					// row : roleId+view:viewId+operationType ; cf : rolePrivInfo ; column : grantors ; value : grantors(set)
					Put put = new Put((roleId + "+" + "view:" + viewId + "+" + s).getBytes());
					put.add(RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes(), ObjectUtils.objectToByte(grantors));
					rolePrivTable.put(put);
				}
				return;
			}
			else
			{
				hasViewPrivilege(sessionId, viewId, p.getOperation(), false);
			}
			
			// get grantors from 'rolepriv' table
			Set<String> grantors = getGrantors(roleId, p);
			
			// add session-userId to grantors, here only regard the session-user as a single role
			grantors.add(userId);
			
			// write to 'rolepriv' table
			// row : roleId+view:viewId+operationType ; cf : rolePrivInfo ; column : grantors ; value : grantors(set)
			Put put = new Put((roleId + "+" + p.toString()).getBytes());
			put.add(RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes(), ObjectUtils.objectToByte(grantors));
			rolePrivTable.put(put);
		}
	}
	
	/**
	 * revoke a role ( user / group )
	 * @param sessionId
	 * @param grantor
	 * @param grantee
	 * @throws IOException
	 * @throws NoPermissionException
	 * @throws RoleNotExistException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public void revokeRole(UUID sessionId, String grantor, String grantee) throws IOException, NoPermissionException, RoleNotExistException, SessionExpiredException, SessionNotFoundException
	{
		// check whether user has corresponding privileges for this operation
		if(!hasRolePrivileges(sessionId))
		{
			LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
			throw new NoPermissionException(sessionId);
		}
		// check if the roles exist
		if(!existRole(grantor))
		{
			LOG.debug("Role ( User / Group ) NOT Exist : " + grantor);
			throw new RoleNotExistException(grantor);
		}
		if(!existRole(grantee))
		{
			LOG.debug("Role ( User / Group ) NOT Exist : " + grantee);
			throw new RoleNotExistException(grantee);
		}
		
		// check if the grantor is the same as the grantee, if so -> return
		if(grantor.equals(grantee))
		{
			return; // do not revoke and do not throw exception
		}
		
		/** 
		 * remove grantee from grantor's memberSet, remove grantor from grantee's grantorSet
		 * 
		 * check whether the grantor or grantee is a superuser, if so, check if the 
		 * session user is a superuser and throw if hasn't privileges to operate
		 */
		if(isSuperuser(grantor) || isSuperuser(grantee))
		{
			// check whether the session user is a superuser
			if(!isSuperuser(sessionId)) // the superuser attribute is needed to operate a superuser
			{
				LOG.debug("No Permission For This Operation, sessionId : " + sessionId + " | " + "A superuser must be operated by another superuser");
				throw new NoPermissionException(sessionId, "A superuser must be operated by another superuser");
			}
		}
		// remove grantor from grantee's grantorSet in 'role' table
		updateGrantorSet(grantor, grantee, false);
		// remove grantee from grantor's memberSet in 'role' table
		updateMemberSet(grantor, grantee, false);
	}
	
	/**
	 * revoke a role -> user
	 * @param sessionId
	 * @param role
	 * @param user
	 * @throws IOException
	 * @throws NoPermissionException
	 * @throws RoleNotExistException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public void revokeUse(UUID sessionId, String role, String user) throws IOException, NoPermissionException, RoleNotExistException, SessionExpiredException, SessionNotFoundException
	{
		revokeRole(sessionId, role, user);
	}
	
	/**
	 * revoke a role ( group )
	 * @param sessionId
	 * @param role
	 * @param group
	 * @throws IOException
	 * @throws NoPermissionException
	 * @throws RoleNotExistException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public void revokeGroup(UUID sessionId, String role, String group) throws IOException, NoPermissionException, RoleNotExistException, SessionExpiredException, SessionNotFoundException
	{
		revokeRole(sessionId, role, group);
	}
	
	/**
	 * revoke
	 * @param sessionId
	 * @param roleId
	 * @param priv
	 * @throws IOException
	 * @throws RoleNotExistException
	 * @throws NoPermissionException
	 * @throws SessionExpiredException
	 * @throws SessionNotFoundException
	 */
	public void revoke(UUID sessionId, String roleId, Privilege priv) throws IOException, RoleNotExistException, NoPermissionException, SessionExpiredException, SessionNotFoundException
	{
		// check whether the role exist
		if(!existRole(roleId))
		{
			LOG.debug("Role ( User / Group ) NOT Exist : " + roleId);
			throw new RoleNotExistException(roleId);
		}
		String userId = sessionManager.getUserName(sessionId);
		
		if(priv instanceof NamespacePriv)
		{
			NamespacePriv p = (NamespacePriv)priv;
			// get namespaceId
			String namespaceId = p.getNamespaceId();
			
			/**
			 * Case 1: revoke all privileges
			 */
			if(p.getOperationType().equals("ALL"))
			{
				revokeAllPrivForUser(sessionId, roleId, "namespace:", namespaceId);
			}
			else
			{
				// only the grantors could revoke from this user
				if(!isGrantorOf(userId, roleId, p))
				{
					LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
					throw new NoPermissionException(sessionId);
				}
				
				// revoke the session-user from the grantors of this priv and check if the grantors set is empty, if so -> delete the priv for this user
				// get grantors first
				Set<String> grantors = getGrantors(roleId, p);
				grantors.remove(userId);
				if(grantors.isEmpty() || isSuperuser(userId))
				{
					// delete
					Delete delete = new Delete((roleId + "+" + p.toString()).getBytes());
					rolePrivTable.delete(delete);
				}
				else
				{
					// set
					Put put = new Put((roleId + "+" + p.toString()).getBytes());
					put.add(RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes(), ObjectUtils.objectToByte(grantors));
					rolePrivTable.put(put);
				}
			}
		}
		else if(priv instanceof CtsPriv)
		{
			CtsPriv p = (CtsPriv)priv;
			// get ctsId
			String ctsId = p.getCtsId();
			
			/**
			 * Case 1: revoke all privileges
			 */
			if(p.getOperationType().equals("ALL"))
			{
				revokeAllPrivForUser(sessionId, roleId, "cts:", ctsId);
			}
			else
			{
				// only the grantors could revoke from this user
				if(!isGrantorOf(userId, roleId, p))
				{
					LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
					throw new NoPermissionException(sessionId);
				}
				
				// revoke the session-user from the grantors of this priv and check if the grantors set is empty, if so -> delete the priv for this user
				// get grantors first
				Set<String> grantors = getGrantors(roleId, p);
				grantors.remove(userId);
				if(grantors.isEmpty() || isSuperuser(userId))
				{
					// delete
					Delete delete = new Delete((roleId + "+" + p.toString()).getBytes());
					rolePrivTable.delete(delete);
				}
				else
				{
					// set
					Put put = new Put((roleId + "+" + p.toString()).getBytes());
					put.add(RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes(), ObjectUtils.objectToByte(grantors));
					rolePrivTable.put(put);
				}
			}
		}
		else if(priv instanceof ViewPriv)
		{
			ViewPriv p = (ViewPriv)priv;
			// get viewId
			String viewId = p.getViewId();
			
			/**
			 * Case 1: revoke all privileges
			 */
			if(p.getOperationType().equals("ALL"))
			{
				revokeAllPrivForUser(sessionId, roleId, "view:", viewId);
			}
			else
			{
				// only the grantors could revoke from this user
				if(!isGrantorOf(userId, roleId, p))
				{
					LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
					throw new NoPermissionException(sessionId);
				}
				
				// revoke the session-user from the grantors of this priv and check if the grantors set is empty, if so -> delete the priv for this user
				// get grantors first
				Set<String> grantors = getGrantors(roleId, p);
				grantors.remove(userId);
				if(grantors.isEmpty() || isSuperuser(userId))
				{
					// delete
					Delete delete = new Delete((roleId + "+" + p.toString()).getBytes());
					rolePrivTable.delete(delete);
				}
				else
				{
					// set
					Put put = new Put((roleId + "+" + p.toString()).getBytes());
					put.add(RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes(), ObjectUtils.objectToByte(grantors));
					rolePrivTable.put(put);
				}
			}
		}
	}
	
	/**
	 * list all users
	 * @return
	 * @throws IOException
	 */
	public List<String> listUsers() throws IOException
	{
		return listRoles(1);
	}
	
	/**
	 * list all groups
	 * @return
	 * @throws IOException
	 */
	public List<String> listGroups() throws IOException
	{
		return listRoles(2);
	}
	
	/**
	 * list all roles
	 * @return
	 * @throws IOException
	 */
	public List<String> listRoles() throws IOException
	{
		return listRoles(0);
	}
	
	public void reassignOwner()
	{
	}
	
	/**
	 * set a roleCache for a session-user when user-logging and set the role's attribute and grantors' priv
	 * @param sessionId
	 * @param roleId
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	public RoleCache setRoleCache(UUID sessionId, String roleId) throws IOException
	{
		RoleCache roleCache = new RoleCache(sessionId, roleId, System.currentTimeMillis());
		
		/**
		 * get attributes from roleTable
		 */
		// get data from roleTable
		Get get = new Get(roleId.getBytes());
		Result r = roleTable.get(get);
		boolean superuser = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "superuser".getBytes()));
		boolean createRole = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "createRole".getBytes()));
		boolean createNamespace = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "createNamespace".getBytes()));
		boolean definitionManager = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "definitionManager".getBytes()));
		boolean pluginManager = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "pluginManager".getBytes()));
		boolean login = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "login".getBytes()));
		
		String password = Bytes.toString(r.getValue(Role_Cf.ROLEINFO.bytes, "password".getBytes()));
		
		byte[] value = r.getValue(Role_Cf.ROLEINFO.bytes, "grantorSet".getBytes());
		Set<String> grantors = null;
		if(value == null)
		{
			grantors = new HashSet<String>();
		}
		else
		{
			grantors = (Set<String>)ObjectUtils.byteToObject(value);
		}
		
		// get roleAttrs
		RoleAttributes roleAttrs = roleCache.getAttrs();
		roleAttrs.setSuperuser(superuser);
		roleAttrs.setCreateRole(createRole);
		roleAttrs.setCreateNamespace(createNamespace);
		roleAttrs.setDefinitionManager(definitionManager);
		roleAttrs.setPluginManager(pluginManager);
		roleAttrs.setLogin(login);
		roleAttrs.setPassword(password);
		
		// set roleCache.attrs
		roleCache.setAttrs(roleAttrs);
		
		/**
		 * get roleCache.directPrivSet && roleCache.indirectPrivSet from role-priv table
		 */
		Set<String> directPrivSet = roleCache.getDirectPrivSet();
		Set<String> indirectPrivSet = roleCache.getIndirectPrivSet();
		
		// get data from rolePrivTable
		addPrivForRoleCache(directPrivSet, indirectPrivSet, roleId, grantors);
		
		// set roleCache.directPrivSet && roleCache.indirectPrivSet
		roleCache.setDirectPrivSet(directPrivSet);
		roleCache.setIndirectPrivSet(indirectPrivSet);
		
		// put into roleCacheMap
		roleCacheMap.put(sessionId, roleCache);
		
		return roleCache;
	}

	/**
	 * show grant priv for a role (user / group)
	 * @param roleId
	 * @throws IOException 
	 * @throws RoleNotExistException 
	 */
	@SuppressWarnings("unchecked")
	public ReadOnlyCache showGrant(String roleId) throws IOException, RoleNotExistException
	{
		// check whether the specified role exists
		Get get = new Get(roleId.getBytes());
		Result r = roleTable.get(get);
		if(r.isEmpty())
		{
			LOG.debug("Role ( User / Group ) NOT Exist : " + roleId);
			throw new RoleNotExistException(roleId);
		}

		/**
		 * get roleAttrs
		 */
		boolean superuser = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "superuser".getBytes()));
		boolean createRole = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "createRole".getBytes()));
		boolean createNamespace = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "createNamespace".getBytes()));
		boolean definitionManager = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "definitionManager".getBytes()));
		boolean pluginManager = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "pluginManager".getBytes()));
		boolean login = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "login".getBytes()));

		byte[] value = r.getValue(Role_Cf.ROLEINFO.bytes, "grantorSet".getBytes());
		Set<String> grantors = null;
		if(value == null)
		{
			grantors = new HashSet<String>();
		}
		else
		{
			grantors = (Set<String>)ObjectUtils.byteToObject(value);
		}

		// get roleAttrs
		RoleAttributes roleAttrs = new RoleAttributes();
		roleAttrs.setSuperuser(superuser);
		roleAttrs.setCreateRole(createRole);
		roleAttrs.setCreateNamespace(createNamespace);
		roleAttrs.setDefinitionManager(definitionManager);
		roleAttrs.setPluginManager(pluginManager);
		roleAttrs.setLogin(login);
		roleAttrs.setPassword("");    // do not return password

		/**
		 * get namespace\cts\view priv of the roleId
		 */
		Map<String, Set<String>> namespacePriv = new HashMap<String, Set<String>>();
		Map<String, Set<String>> ctsPriv = new HashMap<String, Set<String>>();
		Map<String, Set<String>> viewPriv = new HashMap<String, Set<String>>();
		addPriv(namespacePriv, ctsPriv, viewPriv, roleId);
		
		/**
		 * get namespace\cts\view priv of the grantors of roleId
		 */
		Map<String, Set<String>> grantorsNamespacePriv = new HashMap<String, Set<String>>();
		Map<String, Set<String>> grantorsCtsPriv = new HashMap<String, Set<String>>();
		Map<String, Set<String>> grantorsViewPriv = new HashMap<String, Set<String>>();
		addGrantorsPriv(grantorsNamespacePriv, grantorsCtsPriv, grantorsViewPriv, grantors);
		
		return new ReadOnlyCache(roleId, System.currentTimeMillis(), roleAttrs, namespacePriv, ctsPriv, viewPriv, grantorsNamespacePriv, grantorsCtsPriv, grantorsViewPriv);
	}
	
	public void updateAfterDelete()
	{
	}
	
	/**
	 * check if the role still holds some privileges
	 * @param roleId
	 * @return true - the role still holds some privileges
	 * 			false - the role doesn't hold any privileges
	 * @throws IOException 
	 */
	private boolean stillHasPriv(String roleId) throws IOException
	{
		Scan scan = new Scan();
		
		// init prefix filter
		byte[] prefix = (roleId + "+").getBytes();
		scan.setFilter(new PrefixFilter(prefix));
		
		ResultScanner rs = rolePrivTable.getScanner(scan);
		if(rs.next() != null)
		{
			rs.close();
			return true;
		}
		rs.close();
		return false;
	}
	
	/**
	 * add privileges to this roleCache (both directPrivSet && indirectPrivSet)
	 * @param directPrivSet
	 * @param indirectPrivSet
	 * @param roleId
	 * @param grantors
	 * @throws IOException 
	 */
	private void addPrivForRoleCache(Set<String> directPrivSet, Set<String> indirectPrivSet, String roleId, Set<String> grantors) throws IOException
	{
		Scan scan = new Scan();
		// init filter
		FilterList filters = new FilterList(FilterList.Operator.MUST_PASS_ONE);
		byte[] basePrefix = (roleId + "+").getBytes();
		filters.addFilter(new PrefixFilter(basePrefix));
		// include the grantors' privilege set
		for(String grantor : grantors)
		{
			filters.addFilter(new PrefixFilter((grantor + "+").getBytes()));
		}
		// scan
		scan.setFilter(filters);
		ResultScanner rs = rolePrivTable.getScanner(scan);
		Result r;
		while((r=rs.next()) != null)
		{
			byte[] row = r.getRow();
			String rowkey = Bytes.toString(row);
			
			String priv = rowkey.substring(rowkey.indexOf("+")+1); // namespace priv like: 'namespace:namespaceId'+'operationId'
			
			if(Bytes.startsWith(row, basePrefix)) // add directly
			{
				directPrivSet.add(priv);
			}
			else // add from grantors
			{
				indirectPrivSet.add(priv);
			}
		}
		rs.close();
	}
	
	/**
	 * add namespace/cts/view priv for the roleId
	 * @param namespacePriv
	 * @param ctsPriv
	 * @param viewPriv
	 * @param roleId
	 * @throws IOException
	 */
	private void addPriv(Map<String, Set<String>> namespacePriv, Map<String, Set<String>> ctsPriv, Map<String, Set<String>> viewPriv, String roleId) throws IOException
	{
		Scan scan = new Scan();
		// init filter
		byte[] prefix = (roleId + "+").getBytes();
		scan.setFilter(new PrefixFilter(prefix));
		
		ResultScanner rs = rolePrivTable.getScanner(scan);
		Result r;
		while((r=rs.next()) != null)
		{
			byte[] row = r.getRow();
			if(Bytes.startsWith(row, prefix))
			{
				String rowkey = Bytes.toString(row);
				
				String id = rowkey.substring(rowkey.indexOf(":") + 1, rowkey.lastIndexOf("+"));
				
				if(rowkey.contains("+namespace:"))
				{
					Set<String> ops = namespacePriv.get(id);
					if(ops == null)
					{
						ops = new HashSet<String>();
					}
					if(rowkey.endsWith("0"))
					{
						ops.add("OWNED");
					}
					else if(rowkey.endsWith("1"))
					{
						ops.add("CREATE");
					}
					else if(rowkey.endsWith("2"))
					{
						ops.add("SHOW");
					}
					else if(rowkey.endsWith("3"))
					{
						ops.add("DELETE");
					}
					else if(rowkey.endsWith("4"))
					{
						ops.add("DELETENAMESPACE");
					}
					namespacePriv.put(id, ops);
				}
				else if(rowkey.contains("+cts:"))
				{
					Set<String> ops = ctsPriv.get(id);
					if(ops == null)
					{
						ops = new HashSet<String>();
					}
					if(rowkey.endsWith("0"))
					{
						ops.add("OWNED");
					}
					else if(rowkey.endsWith("1"))
					{
						ops.add("INSERT");
					}
					else if(rowkey.endsWith("2"))
					{
						ops.add("SHOW");
					}
					else if(rowkey.endsWith("3"))
					{
						ops.add("SELECT");
					}
					else if(rowkey.endsWith("4"))
					{
						ops.add("UPDATE");
					}
					else if(rowkey.endsWith("5"))
					{
						ops.add("DELETE");
					}
					ctsPriv.put(id, ops);
				}
				else if(rowkey.contains("+view:"))
				{
					Set<String> ops = viewPriv.get(id);
					if(ops == null)
					{
						ops = new HashSet<String>();
					}
					if(rowkey.endsWith("0"))
					{
						ops.add("OWNED");
					}
					else if(rowkey.endsWith("1"))
					{
						ops.add("INSERT");
					}
					else if(rowkey.endsWith("2"))
					{
						ops.add("SHOW");
					}
					else if(rowkey.endsWith("3"))
					{
						ops.add("SELECT");
					}
					else if(rowkey.endsWith("4"))
					{
						ops.add("UPDATE");
					}
					else if(rowkey.endsWith("5"))
					{
						ops.add("DELETE");
					}
					viewPriv.put(id, ops);
				}
			}
		}
		rs.close();
	}
	
	/**
	 * add priv for grantors (grantor priv)
	 * @param grantorsNamespacePriv
	 * @param grantorsCtsPriv
	 * @param grantorsViewPriv
	 * @param grantors
	 * @throws IOException
	 */
	private void addGrantorsPriv(Map<String, Set<String>> grantorsNamespacePriv, Map<String, Set<String>> grantorsCtsPriv, Map<String, Set<String>> grantorsViewPriv, Set<String> grantors) throws IOException
	{
		for(String grantor : grantors)
		{
			addPriv(grantorsNamespacePriv, grantorsCtsPriv, grantorsViewPriv, grantor);
		}
	}
	
	/**
	 * judge if there's a cycle between grantor and grantee
	 * @param grantor
	 * @param grantee
	 * @throws IOException 
	 * @throws LoopDetectedException if there's a cycle
	 */
	private void checkLoop(String grantor, String grantee) throws IOException, LoopDetectedException
	{
		// take advantage of grantorSet
		/**
		 * get grantorSet of the grantor, if it not empty, we'll check if the grantee is in the grantorSet,
		 * if so, there's a loop, else there's no loop.
		 * if the grantorSet is empty, it means that the grantor doesn't have grantors,then there' no loop.
		 */
		
		// get grantorSet
		Set<String> grantorSet = getGrantorSet(grantor);
		if(!grantorSet.isEmpty() && grantorSet.contains(grantee)) // there's a loop
		{
			LOG.debug("Grant Failed : There's a Loop between " + grantor + " and " + grantee);
			throw new LoopDetectedException(grantor, grantee);
		}
	}
	
	/**
	 * update grantorSet for grantee
	 * @param grantor
	 * @param grantee
	 * @param isGrant true - adding grantor to grantee-grantorSet
	 * 				  false - removing grantor from the grantorSet
	 * @throws IOException 
	 */
	private void updateGrantorSet(String grantor, String grantee, boolean isGrant) throws IOException
	{
		// get grantee's grantorSet from 'role' table
		Set<String> grantorSet = getGrantorSet(grantee);
		if(isGrant)
		{
			grantorSet.add(grantor);
		}
		else
		{
			grantorSet.remove(grantor);
		}
		
		// set grantee's grantorSet into 'role' table
		setGrantorSet(grantee, grantorSet);
	}
	
	/**
	 * update memberSet for grantor
	 * @param grantor
	 * @param grantee
	 * @param isGrant true - adding grantee to grantor-memberSet
	 * 				  false - removing grantee from the memberSet
	 * @throws IOException 
	 */
	private void updateMemberSet(String grantor, String grantee, boolean isGrant) throws IOException
	{
		// get grantor's memberSet from 'role' table
		Set<String> memberSet = getMemberSet(grantor);
		if(isGrant)
		{
			memberSet.add(grantee);
		}
		else
		{
			memberSet.remove(grantee);
		}
		
		// set grantor's memberSet into 'role' table
		setMemberSet(grantor, memberSet);
	}
	
	/**
	 * get the grantorSet in roleTable
	 * @param roleId
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public Set<String> getGrantorSet(String roleId) throws IOException
	{
		// get grantee's grantorSet from 'role' table
		Get get = new Get(roleId.getBytes());
		get.addColumn(Role_Cf.ROLEINFO.bytes, "grantorSet".getBytes());
		Result r = roleTable.get(get);
		byte[] value = r.getValue(Role_Cf.ROLEINFO.bytes, "grantorSet".getBytes());
		if(value == null)
		{
			return new HashSet<String>();
		}
		return (Set<String>)ObjectUtils.byteToObject(value);
	}
	
	/**
	 * set grantorSet into roleTable
	 * @param roleId
	 * @param grantorSet
	 * @throws IOException
	 */
	private void setGrantorSet(String roleId, Set<String> grantorSet) throws IOException
	{
		Put put = new Put(roleId.getBytes());
        // write the value of grantorSet into table
        byte[] value = ObjectUtils.objectToByte(grantorSet);
        put.add(Role_Cf.ROLEINFO.bytes, "grantorSet".getBytes(), value);
        roleTable.put(put);
	}
	
	/**
	 * get the memberSet in roleTable
	 * @param roleId
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public Set<String> getMemberSet(String roleId) throws IOException
	{
		// get grantor's memberSet from 'role' table
		Get get = new Get(roleId.getBytes());
		get.addColumn(Role_Cf.ROLEINFO.bytes, "memberSet".getBytes());
		Result r = roleTable.get(get);
		byte[] value = r.getValue(Role_Cf.ROLEINFO.bytes, "memberSet".getBytes());
		if(value == null)
		{
			return new HashSet<String>();
		}
        return (Set<String>)ObjectUtils.byteToObject(value);
	}
	
	/**
	 * set memberSet into roleTable
	 * @param roleId
	 * @param memberSet
	 * @throws IOException
	 */
	private void setMemberSet(String roleId, Set<String> memberSet) throws IOException
	{
		Put put = new Put(roleId.getBytes());
        // write the value of memberSet into table
        byte[] value = ObjectUtils.objectToByte(memberSet);
        put.add(Role_Cf.ROLEINFO.bytes, "memberSet".getBytes(), value);
        roleTable.put(put);
	}
	
	/**
	 * get the Op List that the current user has for the specified namespace / cts / view ('ALL' priv involved)
	 * a superuser gets every op; otherwise the session user's own privilege rows are scanned,
	 * and an OWNED ('0') row yields every op of this namespace / cts / view
	 * @param sessionId
	 * @param objectType	namespace: / cts: / view:
	 * @param object 		namespaceId / ctsId / viewId
	 * @throws IOException 
	 * @throws SessionNotFoundException 
	 * @throws SessionExpiredException 
	 */
	private List<String> getPrivList(UUID sessionId, String objectType, String object) throws IOException, SessionExpiredException, SessionNotFoundException
	{
		List<String> list = new ArrayList<String>();
		if(isSuperuser(sessionId))
		{
			if(objectType.equals("namespace:"))
			{
				list.add("1");
				list.add("2");
				list.add("3");
				list.add("4");
				return list;
			}
			list.add("1");
			list.add("2");
			list.add("3");
			list.add("4");
			list.add("5");
			return list;
		}
		else
		{
			String roleId = sessionManager.getUserName(sessionId);
			Scan scan = new Scan();
			// init filter
			byte[] prefix = (roleId + "+" + objectType + object + "+").getBytes();
			scan.setFilter(new PrefixFilter(prefix));
			
			ResultScanner rs = rolePrivTable.getScanner(scan);
			Result r;
			while((r=rs.next()) != null)
			{
				byte[] rowkey = r.getRow();
				if(Bytes.startsWith(rowkey, prefix))
				{
					String row = Bytes.toString(rowkey);
					if(row.endsWith("0"))
					{
						list.add("1");
						list.add("2");
						list.add("3");
						list.add("4");

						if(!objectType.equals("namespace:"))
						{
							list.add("5");
						}
						rs.close();

						return list;
					}
					else if(row.endsWith("1"))
					{
						list.add("1");
					}
					else if(row.endsWith("2"))
					{
						list.add("2");
					}
					else if(row.endsWith("3"))
					{
						list.add("3");
					}
					else if(row.endsWith("4"))
					{
						list.add("4");
					}
					else if(row.endsWith("5"))
					{
						list.add("5");
					}
				}
			}
			rs.close();
			
			return list;
		}
	}
	
	/**
	 * revoke all privileges for this user(type or specified object) using grantor-controlling
	 * a superuser deletes every matching privilege; otherwise only the session user is removed
	 * from the grantors, and privileges it doesn't control are left untouched
	 * @param sessionId
	 * @param userId
	 * @param objectType
	 * @param object
	 * @throws IOException 
	 * @throws SessionNotFoundException 
	 * @throws SessionExpiredException 
	 */
	@SuppressWarnings("unchecked")
	private void revokeAllPrivForUser(UUID sessionId, String userId, String objectType, String object) throws IOException, SessionExpiredException, SessionNotFoundException
	{
		if(isSuperuser(sessionId))
		{
			Scan scan = new Scan();
			// init filter
			byte[] prefix = (userId + "+" + objectType + object + "+").getBytes();
			scan.setFilter(new PrefixFilter(prefix));
			
			ResultScanner rs = rolePrivTable.getScanner(scan);
			Result r;
			while((r=rs.next()) != null)
			{
				byte[] rowkey = r.getRow();
				if(Bytes.startsWith(rowkey, prefix))
				{
					Delete delete = new Delete(rowkey);
					rolePrivTable.delete(delete);
				}
			}
			rs.close();
		}
		else
		{
			String roleId = sessionManager.getUserName(sessionId);
			
			Scan scan = new Scan();
			// init filter
			byte[] prefix = (userId + "+" + objectType + object + "+").getBytes();
			scan.setFilter(new PrefixFilter(prefix));
			
			ResultScanner rs = rolePrivTable.getScanner(scan);
			Result r;
			while((r=rs.next()) != null)
			{
				byte[] rowkey = r.getRow();
				if(Bytes.startsWith(rowkey, prefix))
				{
					Set<String> grantors = (Set<String>)ObjectUtils.byteToObject(r.getValue(RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes()));
					if(grantors.contains(roleId))
					{
						// revoke
						grantors.remove(roleId);
						
						if(grantors.isEmpty()) // delete the row
						{
							Delete delete = new Delete(rowkey);
							rolePrivTable.delete(delete);
						}
						else // set new grantors
						{
							Put put = new Put(rowkey);
							put.add(RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes(), ObjectUtils.objectToByte(grantors));
							rolePrivTable.put(put);
						}
					}
				}
			}
			rs.close();
		}
	}
	
	/**
	 * check if the grantor is really a grantor of the grantee
	 * 
	 * get the grantors set, check if it contains the grantor, if it contains, then return true
	 * 
	 * if the grantor is superuser, return true, no matter what privilege it is
	 * @param grantor
	 * @param grantee
	 * @return true - grantor is a real grantor of the grantee
	 * 			false - grantor is not a real grantor of the grantee
	 * @throws IOException 
	 */
	private boolean isGrantorOf(String grantor, String grantee, Privilege p) throws IOException
	{
		// if the grantor is a superuser
		if(isSuperuser(grantor))
		{
			return true;
		}
		
		Set<String> grantors = getGrantors(grantee, p);

		if(grantors.contains(grantor))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * get grantors from rolepriv table
	 * @param roleId
	 * @param p
	 * @return
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	Set<String> getGrantors(String roleId, Privilege p) throws IOException
	{
		Get get = new Get((roleId + "+" + p.toString()).getBytes());
		get.addColumn(RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes());
		Result r = rolePrivTable.get(get);
		byte[] value = r.getValue(RolePriv_Cf.ROLEPRIVINFO.bytes, "grantors".getBytes());
		
		if(value == null)
		{
			return new HashSet<String>();
		}
		return (Set<String>)ObjectUtils.byteToObject(value);
	}
	
	/**
	 * check if grantors privileges contains 'opType' of the object(_ALL)
	 * @param grantors
	 * @param objectType	namespace: / cts: / view:
	 * @param objectId
	 * @param opType
	 * @return true - one of the grantors is a superuser or holds 'opType' / OWNED of the object
	 * 			false - otherwise
	 * @throws IOException 
	 */
	private boolean checkGrantorsPriv(Set<String> grantors, String objectType, String objectId, String opType) throws IOException
	{
		for(String grantor : grantors)
		{
			// if the grantor is a superuser
			if(isSuperuser(grantor))
			{
				return true;
			}
			
			/**
			 * first match to check whether the grantor has the priv of 'opType'
			 * then match once again to check whether the user has the ALL priv
			 */
			// get from 'rolepriv' table
			Get get = new Get((grantor + "+" + objectType + objectId + "+" + opType).getBytes());
			Result r = rolePrivTable.get(get);
			if(r == null || r.isEmpty())
			{
				Get get0 = new Get((grantor + "+" + objectType + objectId + "+" + "0").getBytes());
				r = rolePrivTable.get(get0);
				if(r == null || r.isEmpty())
				{
					continue;
				}
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * list all the roles (users/groups) 
	 * @param listUsers	0-all roles/1-all users/2-all groups
	 * @return a List of all the roles ( users / groups )
	 * @throws IOException 
	 */
	private List<String> listRoles(int listUsers) throws IOException
	{
		List<String> roles = new ArrayList<String>();
		
		// scan to get the roles ( users / groups )
		Scan scan = new Scan();
		ResultScanner rs = roleTable.getScanner(scan);
		Result r;
		while((r=rs.next()) != null)
		{
			if(listUsers == 0) // all roles
			{
				roles.add(Bytes.toString(r.getRow()));
				continue;
			}
			boolean login = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "login".getBytes()));
			if(listUsers == 1) // just list all users
			{
				if(login)
				{
					roles.add(Bytes.toString(r.getRow()));
					continue;
				}
			}
			else if(listUsers == 2) // just list all groups
			{
				if(!login) 
				{
					roles.add(Bytes.toString(r.getRow()));
				}
			}
		}
		rs.close();
		
		return roles;
	}
	
	/**
	 * make a user login
	 * @param userId
	 * @param password
	 * @throws IOException 
	 * @throws LoginException 
	 * @throws RoleNotExistException 
	 */
	public void login(String userId, String password) throws IOException, RoleNotExistException, LoginException
	{
		// check whether the role exists
		if(!existUser(userId))
		{
			LOG.debug("Role ( User / Group ) NOT Exist : " + userId);
			throw new RoleNotExistException(userId);
		}
		// check whether the role could log in
		Get get = new Get(userId.getBytes());
		get.addColumn(Role_Cf.ROLEINFO.bytes, "login".getBytes());
		get.addColumn(Role_Cf.ROLEINFO.bytes, "password".getBytes());
		
		Result r = roleTable.get(get);
		boolean login = Bytes.toBoolean(r.getValue(Role_Cf.ROLEINFO.bytes, "login".getBytes()));
		String pwd = Bytes.toString(r.getValue(Role_Cf.ROLEINFO.bytes, "password".getBytes()));
		if(!login)
		{
			LOG.debug("Login failed : " + userId + " | " + "Group-Level Role can NOT login");
			throw new LoginException(userId, "Group-Level Role can NOT login");
		}
		if(!pwd.equals(password))
		{
			LOG.debug("Login failed : " + userId + " | " + "Wrong Password");
			throw new LoginException(userId, "Wrong Password");
		}
	}

	public boolean logout(UUID sessionId)
	{
		roleCacheMap.remove(sessionId);
		
		return true;
	}

	public void hasNamespacePrivilege(UUID sessionId, String namespaceId, NamespaceOp operationType) throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException
	{
		hasNamespacePrivilege(sessionId, namespaceId, operationType, true);
	}
	private void hasNamespacePrivilege(UUID sessionId, String namespaceId, NamespaceOp operationType, boolean checkGrantors) throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException
	{
		// check the priv is a correct priv
		if(operationType.getId().equals("-1"))
		{
			LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
			throw new NoPermissionException(sessionId);
		}
		
		// check if is superuser
		if(isSuperuser(sessionId))
		{
			return;
		}
		
		// the cache exists here, isSuperuser(sessionId) has created it
		RoleCache cache = roleCacheMap.get(sessionId);

		String privStr = "namespace:" + namespaceId + "+" + operationType.getId();
		if(!cache.getDirectPrivSet().contains(privStr) && !cache.getDirectPrivSet().contains("namespace:" + namespaceId + "+0"))
		{
			if(!checkGrantors)
			{
				LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
				throw new NoPermissionException(sessionId);
			}
			else if(!cache.getIndirectPrivSet().contains(privStr) && !cache.getIndirectPrivSet().contains("namespace:" + namespaceId + "+0"))
			{
				LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
				throw new NoPermissionException(sessionId);
			}
		}
	}
	
	public void hasCTSPrivilege(UUID sessionId, String ctsId, CtsOp operationType) throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException
	{
		hasCTSPrivilege(sessionId, ctsId, operationType, true);
	}
	private void hasCTSPrivilege(UUID sessionId, String ctsId, CtsOp operationType, boolean checkGrantors) throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException
	{
		// check the priv is a correct priv
		if(operationType.getId().equals("-1"))
		{
			LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
			throw new NoPermissionException(sessionId);
		}

		// check if is superuser
		if(isSuperuser(sessionId))
		{
			return;
		}

		// the cache exists here, isSuperuser(sessionId) has created it
		RoleCache cache = roleCacheMap.get(sessionId);

		String privStr = "cts:" + ctsId + "+" + operationType.getId();
		if(!cache.getDirectPrivSet().contains(privStr) && !cache.getDirectPrivSet().contains("cts:" + ctsId + "+0"))
		{
			if(!checkGrantors)
			{
				LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
				throw new NoPermissionException(sessionId);
			}
			else if(!cache.getIndirectPrivSet().contains(privStr) && !cache.getIndirectPrivSet().contains("cts:" + ctsId + "+0"))
			{
				LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
				throw new NoPermissionException(sessionId);
			}
		}
	}
	
	public void hasViewPrivilege(UUID sessionId, String viewId, ViewOp operationType) throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException
	{
		hasViewPrivilege(sessionId, viewId, operationType, true);
	}
	
	private void hasViewPrivilege(UUID sessionId, String viewId, ViewOp operationType, boolean checkGrantors) throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException
	{
		// check the priv is a correct priv
		if(operationType.getId().equals("-1"))
		{
			LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
			throw new NoPermissionException(sessionId);
		}

		// check if is superuser
		if(isSuperuser(sessionId))
		{
			return;
		}

		// the cache exists here, isSuperuser(sessionId) has created it
		RoleCache cache = roleCacheMap.get(sessionId);

		String privStr = "view:" + viewId + "+" + operationType.getId();
		if(!cache.getDirectPrivSet().contains(privStr) && !cache.getDirectPrivSet().contains("view:" + viewId + "+0"))
		{
			if(!checkGrantors)
			{
				LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
				throw new NoPermissionException(sessionId);
			}
			else if(!cache.getIndirectPrivSet().contains(privStr) && !cache.getIndirectPrivSet().contains("view:" + viewId + "+0"))
			{
				LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
				throw new NoPermissionException(sessionId);
			}
		}
	}
	
	public void hasDefinitionPrivilege(UUID sessionId) throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException
	{
		if(isSuperuser(sessionId))
		{
			return;
		}
		
		RoleCache cache = roleCacheMap.get(sessionId);
		if(!cache.getAttrs().isDefinitionManager())
		{
			LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
			throw new NoPermissionException(sessionId);
		}
	}
	
	public void hasPluginPrivilege(UUID sessionId) throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException
	{
		if(isSuperuser(sessionId))
		{
			return;
		}
		
		RoleCache cache = roleCacheMap.get(sessionId);
		if(!cache.getAttrs().isPluginManager())
		{
			LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
			throw new NoPermissionException(sessionId);
		}
	}

	public void canCreateNamespace(UUID sessionId) throws NoPermissionException, IOException, SessionExpiredException, SessionNotFoundException
	{
		if(isSuperuser(sessionId))
		{
			return;
		}
		
		RoleCache cache = roleCacheMap.get(sessionId);
		if(!cache.getAttrs().canCreateNamespace())
		{
			LOG.debug("No Permission For This Operation, sessionId : " + sessionId);
			throw new NoPermissionException(sessionId);
		}
	}

}
