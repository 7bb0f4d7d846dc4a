/*
 * Holds audit settings as a replaceable map from string keys to sets of strings.
 */
package udms.core.security.audit;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AuditConf {
	private Map<String, Set<String>> confMap = new HashMap<String, Set<String>>();

	public Map<String, Set<String>> getConfMap() {
		return confMap;
	}

	public void setConfMap(Map<String, Set<String>> confMap) {
		this.confMap = confMap;
	}
}
