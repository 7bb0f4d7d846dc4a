/*
 * One privilege on a CTS, pairing a CTS id with a CtsOp. toString renders it as
 * "cts:<ctsId>+<operation getId()>", and getOperationType returns the operation's getOp() text.
 * Both throw if the operation is null.
 */
package udms.core.security.accesscontrol.privilege;

import udms.core.security.accesscontrol.OperationTypes;

public class CtsPriv extends Privilege {

	private String ctsId;
	private OperationTypes.CtsOp operation;
	
	public CtsPriv(String ctsId, OperationTypes.CtsOp operation) {
		this.ctsId = ctsId;
		this.operation = operation;
	}
	
	public String getCtsId() {
		return ctsId;
	}

	public OperationTypes.CtsOp getOperation() {
		return operation;
	}
	
	public String getOperationType() {
		return operation.getOp();
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
				.append("cts:").append(getCtsId())
				.append("+").append(getOperation().getId())
				.toString();
	}
}
