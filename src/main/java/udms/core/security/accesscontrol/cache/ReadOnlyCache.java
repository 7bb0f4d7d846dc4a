/*
 * Holds a snapshot of one role's privileges. It stores the role's id, a timestamp and its
 * attributes, plus six maps from an object id to the set of operation names allowed on it. The
 * maps are split into direct grants and grants reached through grantors, each for namespaces, CTS
 * and views. All fields are set once in the constructor and never reassigned, since there are no
 * setters. toString renders the snapshot as a text report: attributes first, then the direct
 * section, then the indirect section.
 */
package udms.core.security.accesscontrol.cache;

import java.util.Map;
import java.util.Set;

import udms.core.security.accesscontrol.RoleAttributes;

public class ReadOnlyCache {

	private String roleId;
	private long timestamp;
	private RoleAttributes attrs;
	
	/**
	 * Direct privileges map an object id to the operation names granted to this role itself.
	 * toString walks every entry, so none of these maps or their sets may be null when printing.
	 */
	private Map<String, Set<String>> namespacePriv;
	private Map<String, Set<String>> ctsPriv;
	private Map<String, Set<String>> viewPriv;
	
	/**
	 * Indirect privileges are keyed and filled like the direct maps and are printed under the
	 * Indirect heading.
	 */
	private Map<String, Set<String>> grantorsNamespacePriv;
	private Map<String, Set<String>> grantorsCtsPriv;
	private Map<String, Set<String>> grantorsViewPriv;
	
	/**
	 * Keeps the given maps as passed, without copying, so later changes the caller makes to them
	 * show up in getters and toString.
	 */
	public ReadOnlyCache(String roleId, long timestamp, RoleAttributes attrs, Map<String, Set<String>> namespacePriv, Map<String, Set<String>> ctsPriv, Map<String, Set<String>> viewPriv,
			Map<String, Set<String>> grantorsNamespacePriv, Map<String, Set<String>> grantorsCtsPriv, Map<String, Set<String>> grantorsViewPriv) {
		
		this.roleId = roleId;
		this.timestamp = timestamp;
		this.attrs = attrs;
		this.namespacePriv = namespacePriv;
		this.ctsPriv = ctsPriv;
		this.viewPriv = viewPriv;
		this.grantorsNamespacePriv = grantorsNamespacePriv;
		this.grantorsCtsPriv = grantorsCtsPriv;
		this.grantorsViewPriv = grantorsViewPriv;
	}

	public String getRoleId() {
		return roleId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public RoleAttributes getAttrs() {
		return attrs;
	}

	public Map<String, Set<String>> getNamespacePriv() {
		return namespacePriv;
	}

	public Map<String, Set<String>> getCtsPriv() {
		return ctsPriv;
	}

	public Map<String, Set<String>> getViewPriv() {
		return viewPriv;
	}

	public Map<String, Set<String>> getGrantorsNamespacePriv() {
		return grantorsNamespacePriv;
	}

	public Map<String, Set<String>> getGrantorsCtsPriv() {
		return grantorsCtsPriv;
	}

	public Map<String, Set<String>> getGrantorsViewPriv() {
		return grantorsViewPriv;
	}
	
	@Override
	public String toString() {
		
		Set<String> ops;
		StringBuffer sb = new StringBuffer(); 
		
		// StringBuffer.append(Object) writes "null" for missing attributes instead of throwing.
		sb.append(attrs);
		sb.append("\n\n");
		
		sb.append("[ Direct Privileges ] ##############################################################################\n");
		sb.append("  < Namespace > --------------------------------------------------------------------------------------\n");
		// Each entry becomes one tab-indented line: the id, a colon, then every operation followed
		// by a space. For example, ns1 with {read, write} gives "\tns1 : read write " with set
		// order. Lines follow the map's iteration order.
		for(String nid : namespacePriv.keySet()) {
			sb.append("\t");
			sb.append(nid+" : ");
			ops = namespacePriv.get(nid);
			for(String op : ops)
				sb.append(op+" ");
			sb.append("\n");
		}
		
		sb.append("  < CTS > --------------------------------------------------------------------------------------------\n");
		for(String cid : ctsPriv.keySet()) {
			sb.append("\t");
			sb.append(cid+" : ");
			ops = ctsPriv.get(cid);
			for(String op : ops)
				sb.append(op+" ");
			sb.append("\n");
		}
		
		
		sb.append("  < View > -------------------------------------------------------------------------------------------\n");
		for(String vid : viewPriv.keySet()) {
			sb.append("\t");
			sb.append(vid+" : ");
			ops = viewPriv.get(vid);
			for(String op : ops)
				sb.append(op+" ");
			sb.append("\n");
		}
		
		
		// The leading newline leaves a blank line between the direct and indirect sections.
		sb.append("\n[ Indirect Privileges ] ##############################################################################\n");
		sb.append("  < Namespace > --------------------------------------------------------------------------------------\n");
		for(String gnid : grantorsNamespacePriv.keySet()) {
			sb.append("\t");
			sb.append(gnid+" : ");
			ops = grantorsNamespacePriv.get(gnid);
			for(String op : ops)
				sb.append(op+" ");
			sb.append("\n");
		}
		
		sb.append("  < CTS > --------------------------------------------------------------------------------------------\n");
		for(String gcid : grantorsCtsPriv.keySet()) {
			sb.append("\t");
			sb.append(gcid+" : ");
			ops = grantorsCtsPriv.get(gcid);
			for(String op : ops)
				sb.append(op+" ");
			sb.append("\n");
		}
		
		sb.append("  < View > -------------------------------------------------------------------------------------------\n");
		for(String gvid : grantorsViewPriv.keySet()) {
			sb.append("\t");
			sb.append(gvid+" : ");
			ops = grantorsViewPriv.get(gvid);
			for(String op : ops)
				sb.append(op+" ");
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
