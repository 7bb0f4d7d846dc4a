/*
 * Enumerates the load states NORMAL, UP and DOWN.
 */
package udms.core.process.monitor;

public enum LoadStatus
{
	NORMAL, UP, DOWN;
}
