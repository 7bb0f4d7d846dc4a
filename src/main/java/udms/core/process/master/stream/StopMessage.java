/*
 * Provides a TaskMessage with no content: every getter returns null, 0 or false. getInstance
 * always hands out the same static instance, so callers can recognise it by reference.
 */
package udms.core.process.master.stream;

import java.io.Serializable;

import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.process.taskproducer.impl.TaskOperation;

public class StopMessage implements TaskMessage, Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Built when the class is initialised. The implicit public constructor still allows other
	 * instances, and deserialising gives a separate object; a reference check against getInstance
	 * matches only this one.
	 */
	private static StopMessage message = new StopMessage();
	
	public static StopMessage getInstance() {
		return message;
	}

	@Override
	public String getCdsId() {
		return null;
	}

	@Override
	public Object[] getInputs() {
		return null;
	}

	
	
	@Override
	public TaskOperation getOperation() {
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
	public byte[] toBytes() {
		return null;
	}

	@Override
	public String getCounterId() {
		return null;
	}

	@Override
	public String getSubscriptionId() {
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
}
