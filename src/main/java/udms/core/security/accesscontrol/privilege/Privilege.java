/*
 * Abstract base for namespace, CTS and view privileges, with static factories that just call each
 * subclass constructor. Declaring toString abstract makes each concrete subclass supply its own
 * "type:id+operation" text.
 */
package udms.core.security.accesscontrol.privilege;

import udms.core.security.accesscontrol.OperationTypes;

public abstract class Privilege {

	public static NamespacePriv getNamespacePriv(String namespaceId, OperationTypes.NamespaceOp operation) {
		return new NamespacePriv(namespaceId, operation);
	}
	
	public static CtsPriv getCtsPriv(String ctsId, OperationTypes.CtsOp operation) {
		return new CtsPriv(ctsId, operation);
	}
	
	public static ViewPriv getViewPriv(String viewId, OperationTypes.ViewOp operation) {
		return new ViewPriv(viewId, operation);
	}
	
	@Override
	public abstract String toString();
}
