/*
 * Carries out management commands on cluster nodes by pairing shell scripts with updates to the
 * shared BaseUDMSConfig singleton and the task master's role distributor. Callers pass roles as
 * ';'-separated, case-insensitive names (Master, Analyzer, Indexer, ServerNode), which splitRole
 * turns into constants and mergeRole turns back. Adding runs the add script and then records the
 * node. Deleting removes the record first and runs the script only for a known node. Role changes
 * go to the distributor first and reach the config only if none of those calls throw.
 */
package udms.core.process.master.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import udms.core.monitor.CollectorUtils;
import udms.core.process.master.api.TaskMaster;
import udms.core.process.master.api.UDMSConfig;
import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.process.scheduler.api.RoleDistributor;
import udms.core.process.scheduler.exception.NodeRoleException;
import udms.core.process.scheduler.exception.SpotOverflowException;

public class ClusterDirector 
{
	private RoleDistributor rd;
	
	private UDMSConfig uc;
	
	private Logger log = Logger.getLogger(ClusterDirector.class);
	
	public ClusterDirector(TaskMaster taskMaster)
	{
		uc = BaseUDMSConfig.getInstance();
		
		rd = taskMaster.getRoleDistributor();
		
	}
	
	/**
	 * Unrecognised names are dropped. "master;Foo;Indexer" gives [MASTER, INDEXER], and "" splits
	 * to one empty piece, giving an empty list.
	 */
	private List<NodeRoleCgy> splitRole(String role)
	{
		String[] rolelist = role.split(";");
		
		List<NodeRoleCgy> nr = new ArrayList<NodeRoleCgy>(rolelist.length);
		
		for(int i=0;i<rolelist.length;i++)
		{
			if(rolelist[i].equalsIgnoreCase("Master"))
			{
				nr.add(NodeRoleCgy.MASTER);
			}
			else if(rolelist[i].equalsIgnoreCase("Analyzer"))
			{
				nr.add(NodeRoleCgy.ANALYZER);
			}
			else if(rolelist[i].equalsIgnoreCase("Indexer"))
			{
				nr.add(NodeRoleCgy.INDEXER);
			}
			else if(rolelist[i].equalsIgnoreCase("ServerNode"))
			{
				nr.add(NodeRoleCgy.RESPONSER);
			}
		}
		
		return nr;
	}
	
	private List<String> mergeRole(List<NodeRoleCgy> nc)
	{
		List<String> role = new ArrayList<String>();
		
		// The config returns null for an unknown address; this turns it into an empty list.
		if(nc == null) return role;
		
		for(NodeRoleCgy n:nc)
		{
			if(n.equals(NodeRoleCgy.MASTER))
			{
				role.add("Master");
			}
			else if(n.equals(NodeRoleCgy.ANALYZER))
			{
				role.add("Analyzer");
			}
			else if(n.equals(NodeRoleCgy.INDEXER))
			{
				role.add("Indexer");
			}
			else if(n.equals(NodeRoleCgy.RESPONSER))
			{
				role.add("ServerNode");
			}
		}
		
		return role;
	}
	
	public void addNode(String ip,Object role)
	{
		log.info("Adding node: "+ip+".....");
		
		String role_name = "";
		
		if(role != null) role_name = role.toString();
		
		try 
		{
			CollectorUtils.runShell("scripts/addnode.sh", ip);
		} 
		catch (Exception e) 
		{
			log.error("error adding node: "+ip);
			
			log.error(e.getMessage());
		}
		
		// The config is updated even when the script failed, since that exception is only logged.
		if(uc.addNode(ip, splitRole(role_name)))
		{
			log.info("Add Node: "+ip+" successfully!");
		}
	}
	
	public void deleteNode(String ip)
	{
		// An unknown address makes rmNode return false, so no script runs.
		if(uc.rmNode(ip))
		{
			log.info("Deleting node: "+ip+".....");
			
			try 
			{
				CollectorUtils.runShell("scripts/deletenode.sh", ip);
			} 
			catch (Exception e) 
			{
				log.error("error deleting node: "+ip);
				
				log.error(e.getMessage());
			}
			
			log.info("Delete Node: "+ip+" from cluster successfully");
		}
	}
	
	public void setRole(String ip,Object role)
	{
		String role_name = "";
		
		if(role != null) role_name = role.toString();
		
		List<NodeRoleCgy> oldrole = uc.getRole(ip);
		
		List<NodeRoleCgy> newrole = splitRole(role_name);
		
		try 
		{
			// For example, old [MASTER, INDEXER] and text "Indexer;Analyzer": INDEXER is taken out
			// of newrole and kept, and MASTER is removed from the distributor. ANALYZER is then
			// added and the change is announced. After this loop newrole holds only the added
			// roles.
			for(NodeRoleCgy nc:oldrole)
			{
				if(newrole.contains(nc)) newrole.remove(nc);
				
				else
				{
					rd.rmNodeRole(ip, nc);
				}
			}
			
			for(NodeRoleCgy nc:newrole)
			{
				rd.addNodeRole(ip, nc);
			}
			
			rd.notifyRoleMod(ip);
		} 
		catch (NodeRoleException e) 
		{
			log.error(e.getMessage());
			// the config keeps the roles the distributor was not given
			return;
		} 
		catch (IllegalArgumentException e) 
		{
			log.error(e.getMessage());
			return;
		} 
		catch (SpotOverflowException e) 
		{
			log.error(e.getMessage());
			return;
		}		
		
		// newrole was trimmed above, so the full new role set is parsed again for the config.
		if(uc.changeRole(ip, splitRole(role_name)))
		{
			log.info("Change the role of Node: "+ip+" successfully");
		}
	}
	
	public void stopService(String ip)
	{
		log.info("stopping node: "+ip+".....");
		
		try 
		{
			CollectorUtils.runShell("scripts/stopnode.sh", ip);
		} 
		catch (Exception e) 
		{
			log.error("error stopping node: "+ip);
			
			log.error(e.getMessage());
		}
	}
	
	public void startService(String ip)
	{
		log.info("starting node: "+ip+".....");
		
		try 
		{
			CollectorUtils.runShell("scripts/startnode.sh", ip);
		} 
		catch (Exception e) 
		{
			log.error("error starting node: "+ip);
			
			log.error(e.getMessage());
		}
	}
	
	public List<String> getRole(String ip)
	{
		log.debug("ip: "+ip);
		
		return mergeRole(uc.getRole(ip));
	}
	
	public List<String> getNode(String role)
	{
		log.debug("role: "+role);
		
		// Only the first recognised name is used: "Indexer;Master" looks up INDEXER. Text with no
		// recognised name gives an empty list, and get(0) throws IndexOutOfBoundsException.
		return uc.getNode(splitRole(role).get(0));
	}

}
