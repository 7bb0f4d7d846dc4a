/*
 * Separator characters: '_' for shard numbers, '#' between index and shard, and '/' for ZooKeeper
 * and HDFS paths.
 */
package udms.core.DIndex.util;

public class DIndexSeparator {
	public static final char SHARD_NUM_SEPERATOR = '_';
	public static final char ZK_PATH_SEPERATOR = '/';
	public static final char HDFS_PATH_SEPARATOR = '/';
	public static final char INDEX_SHARD_SEPARATOR = '#';
 }
