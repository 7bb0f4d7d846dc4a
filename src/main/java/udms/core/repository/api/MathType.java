/*
 * The three numeric element types a FeatureType can carry.
 */
package udms.core.repository.api;

public enum MathType {
	INT,
	FLOAT,
	DOUBLE
}
