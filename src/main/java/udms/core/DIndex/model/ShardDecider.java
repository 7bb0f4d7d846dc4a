package udms.core.DIndex.model;

/**
 * Maps one line of data to a shard name.
 */
public interface ShardDecider {

	/**
	 * given the line of data, return the shard name for it.
	 */
	public String decide(byte[] data);
}
