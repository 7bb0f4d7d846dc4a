package udms.core.DIndex.writer;

import java.util.List;
import java.util.Map;

import udms.core.DIndex.index.IndexUnit;
import udms.core.DIndex.model.DIndexDefinition;

/**
 * mainly consider about shard file size
 * @deprecated
 */
@Deprecated
public class DIndexUploadPolicy {
	double _shardSize;
	int _mergeSize;
	double _shardSizeThreshold;
	double _lastLocalShardSize = 0;
	double _lastHDFSSharedSize = 0;
	long _lastUploadTime = System.currentTimeMillis();
	/**
	 * Intervals in milliseconds: 600000 is ten minutes, 3600000 one hour.
	 */
	long _uploadTimeInterval = 600000;
	long _lastMergeTime = System.currentTimeMillis();
	long _mergeTimeInterval = 3600000;
	long _lastChangeTime = System.currentTimeMillis();
	
	public DIndexUploadPolicy(double shardSize, int mergeSize,	
			double shardSizeThreshold){
		this._shardSize = shardSize;
		this._mergeSize = mergeSize;
		this._shardSizeThreshold = shardSizeThreshold;
	}
	
	/**
	 * This constructor leaves _mergeSize at 0, so shouldMerge is true for any positive size.
	 */
	public DIndexUploadPolicy(DIndexDefinition definition) {
		this._shardSize = definition.getCommitShardSize();
		this._shardSizeThreshold = definition.getShardLimit();
	}
	
	/**
	 * judge upload or not via shard size
	 * @param currentLocalShardSize
	 * @return
	 */
	public boolean shouldUpload(double currentLocalShardSize) {
		// Upload when size moved more than _shardSize either way from the last recorded size, or
		// passed the threshold; e.g. last 10, step 5: 16 uploads, 14 not. _lastLocalShardSize is
		// never updated in this class.
		if((Math.abs(currentLocalShardSize-_lastLocalShardSize) > _shardSize)
				|| (currentLocalShardSize > _shardSizeThreshold)){
			return true;
		}
		return false;
	}
	
	/**
	 * judge merge or not via shard size in HDFS
	 * @param currentHDFSShardSize
	 * @return
	 */
	public boolean shouldMerge(double currentHDFSShardSize){
		if(currentHDFSShardSize > _mergeSize){
			return true;
		}
		return false;
	}
	
	/**
	 * judge update or not via the number of pending index units
	 * @return
	 */
	public boolean shouldUpdate(Map<String, List<IndexUnit>> map){
		// True when any list is non-empty; an empty map gives false.
		int num = 0;
		for(Map.Entry<String, List<IndexUnit>> entry : map.entrySet()){
			num += entry.getValue().size();
		}
		if(num > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * TODO should delete insted of delete before merge
	 * judge delete or not via doc numbers
	 * @param deleteDocMap
	 */
	public boolean shouldDelete(Map<String, List<String>> deleteDocMap){
		
		return false;
	}
}
