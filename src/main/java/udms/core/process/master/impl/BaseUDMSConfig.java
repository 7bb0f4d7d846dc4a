/*
 * Holds the cluster layout read from a properties file as two mirrored maps: address to roles, and
 * role to addresses. A lazily created singleton loads the file once. Each of four keys holds a
 * ';'-separated address list for one role, and setMap fills both maps from it. The synchronized
 * add, remove and change methods then edit both maps together so the two stay in step.
 */
package udms.core.process.master.impl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import udms.core.process.master.api.UDMSConfig;
import udms.core.process.scheduler.api.NodeRoleCgy;

public class BaseUDMSConfig implements UDMSConfig
{
	private String conf_path = "conf/udms-cluster.properties";
	
	private Properties prop = new Properties();
	
	private Map<String, List<NodeRoleCgy>> ip_table;
	
	private Map<NodeRoleCgy, List<String>> role_table;
	
	private static UDMSConfig config = null;
	
	private Logger log = Logger.getLogger(BaseUDMSConfig.class);
	
	private BaseUDMSConfig()
	{
		ip_table = new HashMap<String, List<NodeRoleCgy>>();
		
		role_table = new HashMap<NodeRoleCgy, List<String>>();
		
		loadConfig();
	}
	
	public static UDMSConfig getInstance()
	{
		// The second null check inside the lock stops two threads that both saw null from building
		// two instances.
		if(config == null)
		{
			synchronized(BaseUDMSConfig.class)
			{
				if(config == null)
				{
					config = new BaseUDMSConfig();
				}
			}
		}
		
		return config;
	}
	
	private String[] splitNode(String node)
	{
		// A missing or empty property yields no addresses, but setMap still gives that role an
		// empty list in role_table.
		if(node == null || node.equals(""))
		{
			String[] re = new String[0];
			
			return re;
		}
		
		return node.split(";");
	}
	
	private void setMap(NodeRoleCgy role_name, String src)
	{
		List<String> lis = new ArrayList<String>();
		
		// For example, "a;b" under INDEXER gives role_table INDEXER->[a, b] and ip_table
		// a->[INDEXER], b->[INDEXER]. An address listed under several keys collects every one of
		// those roles, and the contains check stops a role being added twice.
		for(String n:splitNode(src))
		{
			lis.add(n);
			
			if(!ip_table.containsKey(n))
			{
				ip_table.put(n, new ArrayList<NodeRoleCgy>());
			}
			
			if(!ip_table.get(n).contains(role_name))
			{
				ip_table.get(n).add(role_name);
			}
		}
		
		role_table.put(role_name, lis);
	}
	
	private void loadConfig()
	{
		FileInputStream fis = null;
		
		try
		{
			// A missing file is only logged; prop stays empty and each of the four roles maps to
			// an empty list.
			fis = new FileInputStream(conf_path);
		}
		catch(FileNotFoundException e)
		{
			log.error(e.getMessage());
		}
		
		try
		{
			if(fis != null)
			{
				prop.load(fis);
			}
		}
		catch(IOException e)
		{
			log.error(e.getMessage());
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(IOException e)
				{
					log.error(e.getMessage());
				}
			}
		}
		
		// The order of these calls sets the order in which roles appear in an address's list.
		setMap(NodeRoleCgy.MASTER, prop.getProperty("udms.Master"));
		
		setMap(NodeRoleCgy.RESPONSER, prop.getProperty("udms.ServerNode"));
		
		setMap(NodeRoleCgy.ANALYZER, prop.getProperty("udms.Analyzer"));

		setMap(NodeRoleCgy.INDEXER, prop.getProperty("udms.Indexer"));
	}

	@Override
	public synchronized List<String> getNode(NodeRoleCgy nc) 
	{
		// Only a role outside the four loaded here lacks a key; it gets a fresh empty list rather
		// than null.
		if(!role_table.containsKey(nc))
		{
			return new ArrayList<String>();
		}
		
		return role_table.get(nc);
	}

	@Override
	public synchronized List<NodeRoleCgy> getRole(String ip)
	{
		// Returns null for an address that is not in the table.
		return ip_table.get(ip);
	}

	@Override
	public synchronized boolean rmNode(String ip) 
	{
		if(!ip_table.containsKey(ip))
		{
			log.error("No such node: "+ip+" in the cluster!");
			
			return false;
		}
		
		// Roles are read from the address's entry, so they must be removed from role lists before
		// that entry is dropped.
		for(NodeRoleCgy role:ip_table.get(ip))
		{
			role_table.get(role).remove(ip);
		}
		
		ip_table.remove(ip);
		
		return true;
	}

	@Override
	public synchronized boolean addNode(String ip, List<NodeRoleCgy> nc) 
	{
		if(ip_table.containsKey(ip))
		{
			log.error("Node: "+ip+" Already in the cluster");
			
			return false;
		}
		
		// The caller's list is stored as given. Each role in it must have a role_table entry,
		// which the four loaded roles always have.
		ip_table.put(ip, nc);
		
		for(NodeRoleCgy n:nc)
		{
			role_table.get(n).add(ip);
		}
		
		return true;
	}

	@Override
	public synchronized boolean changeRole(String ip, List<NodeRoleCgy> nc) 
	{
		if(!ip_table.containsKey(ip))
		{
			log.error("No such node: "+ip+" in the cluster!");
			
			return false;
		}
		
		// For example, old [MASTER, INDEXER] and new [INDEXER, ANALYZER]: this loop drops the
		// address from MASTER's list. The put then replaces the role list, and the next loop adds
		// the address to ANALYZER and skips INDEXER, which already has it.
		for(NodeRoleCgy n:ip_table.get(ip))
		{
			if(nc.contains(n)) continue;
			
			role_table.get(n).remove(ip);
		}

		ip_table.put(ip, nc);
		
		for(NodeRoleCgy n:nc)
		{
			if(role_table.get(n).contains(ip)) continue;
			
			role_table.get(n).add(ip);
		}
		
		return true;
	}
}
