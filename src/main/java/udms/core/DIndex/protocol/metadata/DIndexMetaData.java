package udms.core.DIndex.protocol.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What DIndex keeps in ZooKeeper about one index: its name, the path of its shards on the file
 * system, how many search nodes should serve each shard, its shards and any deploy error.
 */
public class DIndexMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String _name;
	private final String _path;
	private final int _replicationLevel;
	private final Set<Shard> _shards = new HashSet<Shard>();
	private IndexDeployError _deployError;

	public DIndexMetaData(String name, String path, int replicationLevel) {
		_name = name;
		_path = path;
		_replicationLevel = replicationLevel;
	}

	public String getName() {
		return _name;
	}

	public String getPath() {
		return _path;
	}

	public int getReplicationLevel() {
		return _replicationLevel;
	}

	public Set<Shard> getShards() {
		return _shards;
	}

	public Set<String> getShardNames() {
		return new HashSet<String>(Shard.getShardNames(_shards));
	}

	/**
	 * The file system path of the shard, or null if the index has no such shard.
	 */
	public String getShardPath(String shardName) {
		for (Shard shard : _shards) {
			if (shard.getName().equals(shardName)) {
				return shard.getPath();
			}
		}
		return null;
	}

	public boolean hasDeployError() {
		return _deployError != null;
	}

	public void setDeployError(IndexDeployError deployError) {
		_deployError = deployError;
	}

	@Override
	public String toString() {
		return "index " + _name + " at " + _path + ", replication " + _replicationLevel + ", shards " + _shards
				+ (hasDeployError() ? ", " + _deployError : "");
	}

	/**
	 * One shard of an index; shards are equal when their names are.
	 */
	public static class Shard implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String _name;
		private final String _path;

		public Shard(String name, String path) {
			_name = name;
			_path = path;
		}

		public String getName() {
			return _name;
		}

		public String getPath() {
			return _path;
		}

		public static List<String> getShardNames(Collection<Shard> shards) {
			List<String> names = new ArrayList<String>(shards.size());
			for (Shard shard : shards) {
				names.add(shard.getName());
			}
			return names;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Shard && _name.equals(((Shard) other)._name);
		}

		@Override
		public int hashCode() {
			return _name.hashCode();
		}

		@Override
		public String toString() {
			return _name;
		}
	}
}
