package udms.core.search.impl.nra;

/**
 * Selects how NRA merges scores: AND keeps the minimum, OR the maximum, WEIGHT the weighted sum.
 */
public enum Operation {

	/**
	 * the operation between the NRA results
	 */
	AND, OR, WEIGHT
}
