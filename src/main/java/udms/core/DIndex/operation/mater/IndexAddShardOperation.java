/*
 * Master operation that grows an existing index by the shards named through addShard, provided
 * they are found on the index's file system and are not already in its metadata. execute rereads
 * the metadata, merges the qualifying shards, writes the metadata back and hands the shards to the
 * live nodes, returning the operation ids to wait for. nodeOperationsComplete then finishes the
 * deployment with the metadata that execute stored. The static readShardsFromFs lists the index
 * path on a Hadoop file system and turns each visible directory or .zip entry into a shard.
 */
package udms.core.DIndex.operation.mater;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.log4j.Logger;

import udms.core.DIndex.dexception.IndexDeployException;
import udms.core.DIndex.master.MasterContext;
import udms.core.DIndex.operation.OperationId;
import udms.core.DIndex.operation.node.OperationResult;
import udms.core.DIndex.protocol.metadata.DIndexMetaData;
import udms.core.DIndex.protocol.metadata.DIndexMetaData.Shard;
import udms.core.DIndex.protocol.metadata.IndexDeployError.ErrorType;
import udms.core.DIndex.util.HadoopUtil;

public class IndexAddShardOperation extends AbstractIndexOperation {

	protected static final Logger logger = Logger.getLogger(IndexAddShardOperation.class);
	private static final long serialVersionUID = 1L;
	private String indexName;
	private DIndexMetaData indexMD;

	/**
	 * A set, so adding the same shard name twice requests it only once.
	 */
	private Set<String> addShards = new HashSet<String>();

	public IndexAddShardOperation(String indexName) {
		this.indexName = indexName;
	}

	public void addShard(String shardName) {
		addShards.add(shardName);
	}

	@Override
	public List<OperationId> execute(MasterContext context, List<MasterOperation> runningOperations) throws Exception,
			InterruptedException {
		// 获取索引元数据，并从文件系统中读取新的分片信息
		indexMD = context.getProtocol().getIndexMD(indexName);
		// Shards are read again at execute time rather than taken from the caller, so only shards
		// still present on the file system can be added.
		List<Shard> shards = readShardsFromFs(indexMD.getName(), indexMD.getPath());
		logger.info("Get the index: " + indexMD.getName() + "'s shards: " + shards);

		Set<String> oldshards = indexMD.getShardNames();
		// Metadata with no shard names yields null here, and that case is treated as an empty set.
		if (oldshards == null)
			oldshards = new HashSet<String>();

		logger.debug("Current shards : " + oldshards);
		logger.debug("New added shards : " + addShards);
		// 筛选新加入的分片
		for (Shard shard : shards) {
			// A shard is added only if it is both new and requested: with January and February on
			// disk, January already indexed and only February requested, just February is
			// appended.
			if (!oldshards.contains(shard.getName()) && addShards.contains(shard.getName())) {
				indexMD.getShards().add(shard);
				logger.info("Add a new shard : " + shard + " to index " + indexName);
			}
		}

		logger.debug(indexMD);
		logger.debug("Update the index meta data!");
		// The updated metadata is stored before distribution, so the nodes receive shards that the
		// metadata already lists.
		context.getProtocol().updateIndexMD(indexMD);

		// 分派新加入的分片到索引节点
		List<OperationId> operationIds = distributeIndexShards(context, indexMD, context.getProtocol().getLiveNodes(),
				runningOperations);

		// These ids keep the operation open until the nodes report back through
		// nodeOperationsComplete.
		return operationIds; // not finished yet, wait for node operations
	}

	@Override
	public void nodeOperationsComplete(MasterContext context, List<OperationResult> results) throws Exception {
		// Relies on the metadata field set by execute, so it works only after execute has run.
		handleDeploymentComplete(context, results, indexMD, false);
	}

	@Override
	public MasterOperation.ExecutionInstruction getExecutionInstruction(List<MasterOperation> runningOperations)
			throws Exception {
		// This operation never waits for, or is cancelled by, other running operations.
		return MasterOperation.ExecutionInstruction.EXECUTE;
	}

	/**
	 * Reads the shard meta data from the hadoop file system
	 * 
	 * @param indexName
	 * @param indexPathString
	 * @return list of shards found for the index
	 * @throws IndexDeployException
	 */
	public static List<Shard> readShardsFromFs(String indexName, String indexPathString) throws IndexDeployException {
		URI uri;
		try {
			// A path that is not a valid URI fails at once as INDEX_NOT_ACCESSIBLE, before any
			// file system is touched.
			uri = new URI(indexPathString);
		} catch (URISyntaxException e) {
			throw new IndexDeployException(ErrorType.INDEX_NOT_ACCESSIBLE, "unable to parse index path uri '"
					+ indexPathString + "', make sure it starts with file:// or hdfs:// ", e);
		}

		FileSystem fileSystem;
		try {
			fileSystem = HadoopUtil.getFileSystem(new Path(uri.toString()));
		} catch (IOException e) {
			throw new IndexDeployException(ErrorType.INDEX_NOT_ACCESSIBLE, "unable to retrive file system for index path '"
					+ indexPathString
					+ "', make sure your path starts with hadoop support prefix like file:// or hdfs://", e);
		}

		List<Shard> shards = new ArrayList<Shard>();
		try {
			Path indexPath = new Path(indexPathString);
			if (!fileSystem.exists(indexPath)) {
				throw new IndexDeployException(ErrorType.INDEX_NOT_ACCESSIBLE, "index path '" + uri + "' does not exists");
			}
			FileStatus[] listStatus = fileSystem.listStatus(indexPath, new PathFilter() {
				@Override
				public boolean accept(Path aPath) {
					// Entries whose names start with a dot are treated as hidden and never become
					// shards.
					return !aPath.getName().startsWith(".");
				}
			});

			for (FileStatus fileStatus : listStatus) {
				String shardPath = fileStatus.getPath().toString();
				boolean isDir = fileStatus.isDir();

				// Only directories and .zip files count as shards, and other plain files are
				// ignored; each shard's name is derived from the index name and its full path.
				if (isDir || shardPath.endsWith(".zip")) {
					String shardName = createShardName(indexName, shardPath);
					shards.add(new Shard(shardName, shardPath));
				}
			}
		} catch (IOException e) {
			// I/O errors while checking or listing the path are reported as INDEX_NOT_ACCESSIBLE,
			// with the cause attached.
			throw new IndexDeployException(ErrorType.INDEX_NOT_ACCESSIBLE, "could not access index path: " + indexPathString, e);
		}
		// An index path with no qualifying entries is an error, so a successful call returns at
		// least one shard.
		if (shards.size() == 0) {
			throw new IndexDeployException(ErrorType.INDEX_NOT_ACCESSIBLE, "index does not contain any shard");
		}
		return shards;
	}
}
