/*
 * Lists two link search directions, FORWARD and BACKWARD.
 */
package udms.core.search.api;

public enum LinkSearchType {
	FORWARD, BACKWARD
}
