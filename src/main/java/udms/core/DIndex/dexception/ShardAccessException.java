/*
 * A DIndexException whose message names the shard that cannot be reached.
 */
package udms.core.DIndex.dexception;

public class ShardAccessException extends DIndexException {
	private static final long serialVersionUID = 1L;

	public ShardAccessException(String shard) {
		super("Shard '" + shard + "' is currently not reachable");
	}
}
