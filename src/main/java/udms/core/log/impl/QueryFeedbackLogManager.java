/*
 * Stores query feedback records, each a keyword list paired with a list of ids, in one HBase
 * table, and reads back the most recent ones. A single counter cell in the FBCOUNTER family is
 * atomically incremented on each append and gives the record its row "F"+n. Each record row holds,
 * in the FBLOG family, a size column plus one numbered column per element for both lists.
 * getLatestLog reads the counter and fetches rows by exact key, counting back from it.
 */
package udms.core.log.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.repository.api.CDSId;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.utils.HBaseTableFactory;

public class QueryFeedbackLogManager {
	static Logger logger = Logger.getLogger(QueryFeedbackLogManager.class);
	
	/**
	 * Counter row shared by every append; its FBIdQualifier cell holds the number of records
	 * written so far, and so the highest row number in use.
	 */
	private static final byte[] FBIdRowKey = Bytes.toBytes("UdmsFBIdRow");
	private static final byte[] FBIdQualifier = Bytes.toBytes("FBIdQualifier");
	private static final byte[] KeywordSize = Bytes.toBytes("KeywordSize");
	/**
	 * Element column names are these prefixes plus the zero-based index, e.g. kw0, kw1;
	 * getLatestLog spells the same prefixes as literals, so both must change together.
	 */
	private static final String keywordPre = "kw";
	private static final byte[] FeedbackIdSize = Bytes.toBytes("FbIdSize");
	private static final String feedbackIdPre = "id";

	private final HTableInterface feedbackLogTable;
	private final byte[] FBIdFamily;
	private final byte[] FBLogFamily;
		
	public QueryFeedbackLogManager(HBaseTableFactory tableFactory) throws IOException {
		feedbackLogTable =	tableFactory.getTable(HBaseTableFactory.UDMS_Table.QUERYFBLOG_TABLE);
		FBIdFamily = HBaseTableFactory.QL_Cf.FBCOUNTER.bytes;
		FBLogFamily = HBaseTableFactory.QL_Cf.FBLOG.bytes;
	}
	
	/** 
	 * Append feedback info(keywordList to feedbackList)
	 * @throws IOException
	 * 
	 */
	public void append(QueryFeedbackLog log) throws IOException {
		append(log.getKeywordList(), log.getFeedbackIdList());
	}
	
	public void append(List<String> keywords, List<CDSId> ids) throws IOException {
		//存储FQGB计数器,记录查询反馈日志总的条目
		long fnc = 0;
		
		// incrementColumnValue returns the value after adding 1, so the first record lands in row
		// F1 and concurrent appenders get distinct row numbers.
		fnc=feedbackLogTable.incrementColumnValue(FBIdRowKey, FBIdFamily, FBIdQualifier, 1);
		byte[] rowkey=Bytes.toBytes("F"+fnc);
		Put put=new Put(rowkey);
		// Both list sizes are written as 4-byte ints so the reader can use Bytes.toInt to know how
		// many numbered columns to fetch.
		int index=0;
		//添加keyword list
		put.add(FBLogFamily,KeywordSize, Bytes.toBytes(keywords.size()));
		for(index=0;index<keywords.size();index++){
			put.add(FBLogFamily,Bytes.toBytes(keywordPre+index), Bytes.toBytes(keywords.get(index)));
		}
		//添加fb id list
		put.add(FBLogFamily,FeedbackIdSize, Bytes.toBytes(ids.size()));
		for(index=0;index<ids.size();index++){
			// Ids are stored in their string form and rebuilt with IdGeneratorImpl.fromString when
			// read.
			put.add(FBLogFamily,Bytes.toBytes(feedbackIdPre+index), Bytes.toBytes(ids.get(index).toString()));
		}
		
		feedbackLogTable.put(put);
	} 
	
	/**
	 * 获取最近的latestk条反馈记录
	 * @return 反馈记录列表
	 * @throws IOException
	 */
	public List<QueryFeedbackLog> getLatestLog(
			int latestk) throws IOException {
		List<QueryFeedbackLog> logs = new ArrayList<QueryFeedbackLog>();
		long cnt=0;
		
		Get get = new Get(FBIdRowKey);
		get.addColumn(FBIdFamily, FBIdQualifier);
		
		Result result = feedbackLogTable.get(get);
		byte[] value = result.getValue(FBIdFamily, FBIdQualifier);
		if(value!=null){
			cnt = Bytes.toLong(value);
		}
		if(cnt == 0){
			return logs;
		}
		long start = 1;
		long i=0,j=0;
		// Selects the last latestk row numbers: cnt=10, latestk=3 gives start 8 and rows F8..F10;
		// latestk>=cnt reads from F1; latestk=0 with cnt=5 gives start 6, so the loop runs zero
		// times and the list is empty.
		if(latestk < cnt){
			start = cnt-latestk+1;
		}
		IdGeneratorImpl idGenerator = new IdGeneratorImpl();
		for(i = start; i <= cnt; i++){
			List<String> keywords = new ArrayList<String>();
			List<CDSId> ids = new ArrayList<CDSId>();
			byte[] rowkey = Bytes.toBytes("F" + i);
			get = new Get(rowkey);
			get.addFamily(FBLogFamily);
			result = feedbackLogTable.get(get);
			
			//获取keyword 列表
			byte[] size = result.getValue(FBLogFamily, KeywordSize);
			// A numbered row with no keyword size is skipped, so the result can hold fewer than
			// latestk records.
			if(size == null){
				continue;
			}
			for(j=0; j<Bytes.toInt(size); j++){
				byte[] temp  = result.getValue(FBLogFamily, Bytes.toBytes("kw"+j));
				keywords.add(Bytes.toString(temp));
			}
			//获取对该keyword特征值表示的结果的评价列表
			size = result.getValue(FBLogFamily, FeedbackIdSize);
			for(j=0; j<Bytes.toInt(size); j++){
				byte[] temp = result.getValue(FBLogFamily,Bytes.toBytes("id"+j));
				ids.add(idGenerator.fromString(Bytes.toString(temp)));
			}
			QueryFeedbackLog log = new QueryFeedbackLog(keywords, ids);
			logs.add(log);
		}
		
		return logs;
	}
}
