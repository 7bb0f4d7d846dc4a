/*
 * One privilege on a namespace, pairing a namespace id with a NamespaceOp. toString renders it as
 * "namespace:<namespaceId>+<operation getId()>", and getOperationType forwards to the operation's
 * getOp(). Both calls throw NullPointerException when the operation is null.
 */
package udms.core.security.accesscontrol.privilege;

import udms.core.security.accesscontrol.OperationTypes;

public class NamespacePriv extends Privilege {

	private String namespaceId;
	private OperationTypes.NamespaceOp operation;
	
	public NamespacePriv(String namespaceId, OperationTypes.NamespaceOp operation) {
		this.namespaceId = namespaceId;
		this.operation = operation;
	}
	
	public String getNamespaceId() {
		return namespaceId;
	}

	public OperationTypes.NamespaceOp getOperation() {
		return operation;
	}
	
	public String getOperationType() {
		return operation.getOp();
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
				.append("namespace:").append(getNamespaceId())
				.append("+").append(getOperation().getId())
				.toString();
	}
}
