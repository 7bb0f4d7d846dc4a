package udms.core.process.taskproducer.impl;

import java.util.Collection;
import java.util.Iterator;

/**
 * 此枚举定义了可用于过滤任务的值。
 */
@SuppressWarnings("WeakerAccess")
public enum TaskFilter {
	/**
	 * 不进行过滤
	 */
	NO,
	/**
	 * Means that if all inputs are collected should be triggered.
	 */
	AND,
	/**
	 * Means that if at lest one input is collected, should be triggered
	 */
	OR;

	/**
	 * NO always passes and AND needs every input feature present. Any other value, null included,
	 * needs at least one. With no input features, AND passes and OR fails.
	 */
	public static boolean filtTask(Collection<String> validFeatures, TaskDescription task) {
		TaskFilter filter = task.getFilter();
		if (filter == NO) return true;
		if (filter == AND) {
			if (validFeatures.containsAll(task.getInputFeatures())) {
				return true;
			}
			else return false;
		}
		else {
			Iterator<String> iterator = task.getInputFeatures().iterator();
			while (iterator.hasNext()) {
				if (validFeatures.contains(iterator.next())) return true;
			}
			return false;
		}
	}
}
