/*
 * Maps the four task operations to the fixed integers 0 to 3 and back again; getIntValue and
 * fromInt are inverses for those values.
 */
package udms.core.process.taskproducer.impl;

/**
 * 定义执行任务操作的类型。
 */
@SuppressWarnings("WeakerAccess")
public enum TaskOperation {
	CREATE(0), UPDATE(1), DELETE(2), CANCEL(3);

	private final int intValue;
	TaskOperation(int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return this.intValue;
	}
	public static TaskOperation fromInt(int intValue) {
		switch (intValue) {
		case 0:
			return TaskOperation.CREATE;
		case 1:
			return TaskOperation.UPDATE;
		case 2:
			return TaskOperation.DELETE;
		case 3:
			return TaskOperation.CANCEL;
		// Any other integer, such as 45 or -1, throws a RuntimeException.
		default:
			throw new RuntimeException("Invalid integer value for conversion to KeeperState");
		}
	}
}
