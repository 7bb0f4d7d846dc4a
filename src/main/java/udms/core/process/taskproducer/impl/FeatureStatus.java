package udms.core.process.taskproducer.impl;

/**
 * The three states a feature can be in.
 */
public enum FeatureStatus {
	VALID,
	INVALID,
	CHANGED
}
