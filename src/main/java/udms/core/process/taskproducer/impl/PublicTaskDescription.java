package udms.core.process.taskproducer.impl;

import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.taskproducer.api.TaskConfig;

/**
 * A TaskDescription that adds no fields; each constructor passes its arguments straight to
 * TaskDescription.
 */
public class PublicTaskDescription extends TaskDescription {

	private static final long serialVersionUID = 1L;

	public PublicTaskDescription(BaseDefinition definition, TaskOperation ops) {
		super(definition, ops);
	}
	
	public PublicTaskDescription(BaseDefinition definition, TaskOperation ops, long priority) {
		super(definition, ops, priority);
	}
	
	public PublicTaskDescription(TaskConfig taskConfig) {
		super(taskConfig);
	}
}
