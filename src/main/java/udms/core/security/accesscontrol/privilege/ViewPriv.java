/*
 * One privilege on a view, pairing a view id with a ViewOp. toString renders it as
 * "view:<viewId>+<operation getId()>", and getOperationType forwards to getOp(). Both throw
 * NullPointerException when built with a null operation.
 */
package udms.core.security.accesscontrol.privilege;

import udms.core.security.accesscontrol.OperationTypes;

public class ViewPriv extends Privilege {

	private String viewId;
	private OperationTypes.ViewOp operation;
	
	public ViewPriv(String viewId, OperationTypes.ViewOp operation) {
		this.viewId = viewId;
		this.operation = operation;
	}
	
	public String getViewId() {
		return viewId;
	}

	public OperationTypes.ViewOp getOperation() {
		return operation;
	}
	
	public String getOperationType() {
		return operation.getOp();
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
				.append("view:").append(getViewId())
				.append("+").append(getOperation().getId())
				.toString();
	}
}
