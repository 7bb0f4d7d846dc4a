/*
 * Holds a CDS id, a task operation and a byte array handed in at construction, and exposes the id
 * and operation through the TaskMessage getters. Every other getter returns null, zero or false,
 * and toBytes does not read the stored data.
 */
package udms.core.DIndex;

import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.process.taskproducer.impl.TaskOperation;

public class MockTaskMessage implements TaskMessage {
	/**
	 * The fields are public and mutable, so tests can change the id or operation after
	 * construction and the getters reflect the change.
	 */
	public String cdsid;
	public TaskOperation operation;
	public byte[] data;

	public MockTaskMessage(String id, TaskOperation op, byte[] data){
		this.cdsid = id;
		this.operation = op;
		this.data = data;
	}

	@Override
	public String getCdsId() {
		return this.cdsid;
	}

	@Override
	public TaskOperation getOperation() {
		return this.operation;
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

	public String getDIndexData() {
		return null;
	}

	public String getDefinitionId() {
		return null;
	}

	@Override
	public String getCounterId() {
		return null;
	}

	public String getCtsName() {
		return null;
	}

	@Override
	public long getSequenceNum() {
		return 0;
	}

	@Override
	public long getTimestamp() {
		return 0;
	}

	@Override
	public Object[] getInputs() {
		return null;
	}

	@Override
	public boolean hasVersion() {
		return false;
	}

	@Override
	public int getBatchSize() {
		return 0;
	}

	@Override
	public String getSubscriptionId() {
		return null;
	}

}
