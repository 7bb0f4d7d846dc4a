/*
 * Mutable per-session record of one role: session UUID, role id, timestamp, role attributes, and
 * two flat sets of privilege strings split into direct and indirect. Session and role id are fixed
 * at construction. The attributes, timestamp and both sets can be replaced through setters.
 * toString prints the attributes and then each set, one privilege per line.
 */
package udms.core.security.accesscontrol.cache;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import udms.core.security.accesscontrol.RoleAttributes;

public class RoleCache {
	
	private UUID sessionId;
	private String roleId;
	private long timestamp;
	private RoleAttributes attrs;
	
	private Set<String> directPrivSet;
	private Set<String> indirectPrivSet;
	
	/**
	 * Starts with a fresh RoleAttributes and two empty HashSets, so the getters return non-null
	 * values until a setter stores null.
	 */
	public RoleCache(UUID sessionId, String roleId, long timestamp) {
		
		this.sessionId = sessionId;
		this.roleId = roleId;
		this.attrs = new RoleAttributes();
		
		this.directPrivSet = new HashSet<String>();
		this.indirectPrivSet = new HashSet<String>();
		
		this.timestamp = timestamp;
	}

	public RoleAttributes getAttrs() {
		return attrs;
	}

	public void setAttrs(RoleAttributes attrs) {
		this.attrs = attrs;
	}

	public UUID getSessionId() {
		return sessionId;
	}
	
	public String getRoleId() {
		return roleId;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Set<String> getDirectPrivSet() {
		return directPrivSet;
	}

	public void setDirectPrivSet(Set<String> directPrivSet) {
		this.directPrivSet = directPrivSet;
	}

	public Set<String> getIndirectPrivSet() {
		return indirectPrivSet;
	}

	public void setIndirectPrivSet(Set<String> indirectPrivSet) {
		this.indirectPrivSet = indirectPrivSet;
	}
	
	@Override
	public String toString() {
		
		StringBuffer sb =  new StringBuffer();
		
		sb.append(attrs);
		sb.append("\n\n");
		
		sb.append("[ Direct Privileges ] ##############################################################################\n");
		// Lines follow the set's own iteration order. A null set stored through a setter makes
		// this loop throw.
		for(String p : directPrivSet) {
			sb.append(p);
			sb.append("\n");
		}
		
		sb.append("\n[ Indirect Privileges ] ##############################################################################\n");
		for(String p : indirectPrivSet) {
			sb.append(p);
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
