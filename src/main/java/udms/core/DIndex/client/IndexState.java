/*
 * Three states an index can be in: deployed, deploying or in error.
 */
package udms.core.DIndex.client;

public enum IndexState {

	DEPLOYED, ERROR, DEPLOYING
}
