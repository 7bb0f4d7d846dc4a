package udms.core.DIndex.node;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import udms.core.DIndex.util.FileUtil;
import udms.core.DIndex.util.HadoopUtil;

/**
 * The local copies of the shards a search node serves, one folder per shard named like the shard
 * ("<index>#<shard>") in the shards folder.
 */
public class NodeShardManager {

	private final File _shardsFolder;

	public NodeShardManager(File shardsFolder) {
		_shardsFolder = shardsFolder;
		_shardsFolder.mkdirs();
	}

	public File getShardsFolder() {
		return _shardsFolder;
	}

	public File getShardFolder(String shardName) {
		return new File(_shardsFolder, shardName);
	}

	/**
	 * The installed shards by index, or null if the shards folder cannot be listed.
	 */
	public Map<String, Collection<String>> getInstalledShards() {
		String[] shardNames = _shardsFolder.list(FileUtil.VISIBLE_FILES_FILTER);
		if (shardNames == null) {
			return null;
		}
		Map<String, Collection<String>> shardsByIndex = new HashMap<String, Collection<String>>();
		for (String shardName : shardNames) {
			String indexName = shardName.split("#")[0];
			if (!shardsByIndex.containsKey(indexName)) {
				shardsByIndex.put(indexName, new ArrayList<String>());
			}
			shardsByIndex.get(indexName).add(shardName);
		}
		return shardsByIndex;
	}

	/**
	 * Copies the shard from its path on a Hadoop file system (a folder, or a zip file that is
	 * unzipped) into its local folder, replacing an older copy, and returns the local folder.
	 */
	public File updateShard(String shardName, String shardPath) throws IOException {
		File shardFolder = getShardFolder(shardName);
		uninstallShard(shardName);
		Path path = new Path(shardPath);
		FileSystem fileSystem = HadoopUtil.getFileSystem(path);
		if (shardPath.endsWith(".zip")) {
			FileUtil.unzip(path, shardFolder, fileSystem, false);
		} else {
			fileSystem.copyToLocalFile(path, new Path(shardFolder.getAbsolutePath()));
			HadoopUtil.deleteCheckSum(shardFolder);
		}
		return shardFolder;
	}

	public void uninstallShard(String shardName) {
		FileUtil.deleteDirectory(getShardFolder(shardName));
	}
}
