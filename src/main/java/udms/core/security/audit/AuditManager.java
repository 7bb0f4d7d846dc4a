/*
 * Keeps the audit configuration in one HBase table with an in-memory copy, and writes and queries
 * audit log rows in a second table. The configuration maps each audited collection set id to a set
 * of "user:operationId" exceptions. Each change is written to the table and then announced by
 * setting data on a ZooKeeper node; each instance watches that node from its constructor on and
 * rereads the whole table when it changes. Turning audit on writes a marker row ctsId+"+0" into
 * the log table, where the query methods start their scans and drop it from results. noAudit and
 * audit need audit turned on for the collection set first, or they throw AuditNotOnException.
 */
package udms.core.security.audit;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FilterList.Operator;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;

import udms.core.security.audit.exception.AuditNotOnException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.HBaseTableFactory.AC_Cf;
import udms.core.utils.HBaseTableFactory.Audit_Cf;
import udms.core.utils.HBaseTableFactory.UDMS_Table;
import udms.core.utils.ObjectUtils;
import udms.core.utils.zookeeper.ZooKeeperItf;

/**
 * This class contains all the methods for manipulating audit
 * 
 */
public class AuditManager {
	
	public static final Logger LOG = Logger.getLogger(AuditManager.class);
	
	private HBaseTableFactory factory;
	private HTableInterface auditConfTable;
	private HTableInterface auditLogTable;
	/**
	 * Cached configuration read by isAuditOn, auditOrNot, noAudit and audit; setAuditOn and the
	 * watcher replace it with a fresh readConf result.
	 */
	private AuditConf conf;
	/**
	 * Node whose data is set, with no content, after each configuration change; only the change
	 * event matters, not the data.
	 */
	private String zkPath = "/udms/AuditConf";
	private ZooKeeperItf zk;
	private AuditConfChangeWatcher watcher;
	
	public AuditManager(HBaseTableFactory factory, ZooKeeperItf zk) throws IOException {
		this.factory = factory;
		this.zk = zk;
		this.auditConfTable = this.factory.getTable(HBaseTableFactory.UDMS_Table.AUDITCONF_TABLE);
		this.auditLogTable = this.factory.getTable(HBaseTableFactory.UDMS_Table.AUDIT_TABLE);
		this.conf = this.readConf();
		this.watcher = new AuditConfChangeWatcher();
		try {
			// exists() registers the watch whether or not the node exists; if ZooKeeper fails here
			// the error is printed and construction goes on without a watch.
			zk.exists(zkPath, watcher);
		} catch (KeeperException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public AuditConf getConf() {
		return conf;
	}

	/**
	 * read audit configuration from auditConfTable
	 * @return AuditConf class
	 * @throws IOException
	 */
	public AuditConf readConf() throws IOException {
		AuditConf auditConf = new AuditConf();
		
		Scan scan = new Scan();
		ResultScanner rs = auditConfTable.getScanner(scan);
		
		Result r;
		while((r = rs.next()) != null) {
			String rowkey = Bytes.toString(r.getRow());
			
			byte[] value = r.getValue(HBaseTableFactory.AC_Cf.EXCEPTIONS.bytes, "exceptions".getBytes());
			
			Set<String> exs;
			if (value == null) {
				exs = new HashSet<String> ();
			} else {
				exs = (Set<String>)ObjectUtils.byteToObject(value);
			}
			
			auditConf.getConfMap().put(rowkey, exs);
		}
		
		rs.close();
		return auditConf;
	}
	
	/**
	 * make sure that auditConfTable is opened
	 * @throws IOException
	 */
	private void checkTable() throws IOException {
		if (this.auditConfTable == null)
			this.auditConfTable = factory.getTable(UDMS_Table.AUDITCONF_TABLE);
	}

	/**
	 * set audit on or off of certain collection sets
	 * @param ctsId collection sets id
	 * @param on a Boolean value
	 * @throws IOException 
	 */
	public void setAuditOn(String ctsId, boolean on) throws IOException {
		checkTable();
		
		Get get = new Get(ctsId.getBytes());
		Result rs = auditConfTable.get(get);
		if (rs.isEmpty()) {
			if (on == true) {
				Put put = new Put(ctsId.getBytes());
				// store an empty exception set
				Set<String> exs = new HashSet<String>();
				byte[] value = ObjectUtils.objectToByte(exs);
				put.add(AC_Cf.EXCEPTIONS.bytes, "exceptions".getBytes(), value);
				
				this.auditConfTable.put(put);
				
				// add a separator
				Put separatorPut = new Put((ctsId+"+0").getBytes());
				separatorPut.add(Audit_Cf.AUDITLOG.bytes, "seperatorLine".getBytes(), null);
				auditLogTable.put(separatorPut);
				
				
			}
		} else {
			if (on == false) {
				Delete delete = new Delete(ctsId.getBytes());
				auditConfTable.delete(delete);
			}
		}
		try {
			// Version -1 matches any node version, so no version check applies; the write fires
			// NodeDataChanged on every watcher, this instance's included.
			zk.setData(zkPath, null, -1);
		} catch (KeeperException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reread at once so this instance sees the change without waiting for its own watch event.
		this.conf = this.readConf();
	}
	
	/**
	 * set up exceptions 
	 */
	public void noAudit(String user, String ctsId, AuditOperationType op) throws AuditNotOnException, IOException {
		Map<String, Set<String>> confMap = this.conf.getConfMap();
		if (isAuditOn(ctsId) == false) {
			LOG.debug("Audit NOT set on : " + ctsId);
			throw new AuditNotOnException(ctsId);
		}
		
		Set<String> exs = confMap.get(ctsId);
		// ALL is stored as its five separate operations, because auditOrNot looks up the exact
		// "user:opId" string; for user "bob" this adds bob:1 through bob:5 and never bob:0. Adding
		// an exception already present changes nothing.
		if (op.getId().equals("0")) {
			exs.add(user+":1");
			exs.add(user+":2");
			exs.add(user+":3");
			exs.add(user+":4");
			exs.add(user+":5");
		} else
			exs.add(user + ":" + op.getId());
		confMap.put(ctsId, exs);
		this.conf.setConfMap(confMap);
		
		//save 
		Put put = new Put(ctsId.getBytes());
		byte[] value = ObjectUtils.objectToByte(exs);
		put.add(AC_Cf.EXCEPTIONS.bytes, "exceptions".getBytes(), value);
		
		auditConfTable.put(put);
		
		try {
			zk.setData(zkPath, null, -1);
		} catch (KeeperException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reverses noAudit: removes the user's exception for the operation, or all five for ALL, so
	 * the user is audited again; removing an absent exception changes nothing. Saving and
	 * signalling work as in noAudit.
	 */
	public void audit(String user, String ctsId, AuditOperationType op) throws AuditNotOnException, IOException {
		Map<String, Set<String>> confMap = this.conf.getConfMap();
		if (isAuditOn(ctsId) == false) {
			LOG.debug("Audit NOT set on : " + ctsId);
			throw new AuditNotOnException(ctsId);
		}
		
		Set<String> exs = confMap.get(ctsId);
		if (op.getId().equals("0")) {
			exs.remove(user+":1");
			exs.remove(user+":2");
			exs.remove(user+":3");
			exs.remove(user+":4");
			exs.remove(user+":5");
		} else
			exs.remove(user + ":" + op.getId());
		confMap.put(ctsId, exs);
		this.conf.setConfMap(confMap);
		
		//save 
		Put put = new Put(ctsId.getBytes());
		byte[] value = ObjectUtils.objectToByte(exs);
		put.add(AC_Cf.EXCEPTIONS.bytes, "exceptions".getBytes(), value);
		
		auditConfTable.put(put);
		
		try {
			zk.setData(zkPath, null, -1);
		} catch (KeeperException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A collection set is audited exactly when it has a key in the cached configuration, whatever
	 * its exceptions.
	 */
	public boolean isAuditOn(String ctsId) {
		Map<String, Set<String>> confMap = this.conf.getConfMap();
		
		// check ctsId
		if (confMap.containsKey(ctsId) == false)
			return false;
		
		return true;
	}
	
	/**
	 * Example: with exceptions {"bob:3"}, bob's SELECT gives false and bob's UPDATE gives true.
	 * Passing ALL builds "bob:0", which noAudit never stores, so ALL is audited whenever audit is
	 * on.
	 */
	public boolean auditOrNot(String ctsId, String user, AuditOperationType op) {
		if (isAuditOn(ctsId) == false)
			return false;
		
		Map<String, Set<String>> confMap = this.conf.getConfMap();
		Set<String> exs = confMap.get(ctsId);
		
		// check rule
		String rule = user + ":" + op.getId();
		if (exs.contains(rule))
			return false;
		
		return true;
	}
	
	/**
	 * add one line to hbase
	 * @param ctsId
	 * @param time
	 * @param user
	 * @param cdsId
	 * @param op
	 */
	public void append(String ctsId, long time, String user, String cdsId, AuditOperationType op) throws IOException {
		// The row key uses the write time, so the rows of one collection set sort in write order,
		// and a random suffix keeps apart the rows written within one millisecond. The time column
		// keeps the caller's time, and only that column is compared by the time queries.
		Put put = new Put((ctsId + "+" + System.currentTimeMillis() + "+" + UUID.randomUUID()).getBytes());
		// The caller's time is stored as an 8-byte big-endian long; the time filters compare these
		// bytes, which matches numeric order only for non-negative times. The row is written
		// whatever the configuration says; nothing here consults auditOrNot.
		put.add(Audit_Cf.AUDITLOG.bytes, "time".getBytes(), Bytes.toBytes(time));
		put.add(Audit_Cf.AUDITLOG.bytes, "user".getBytes(), Bytes.toBytes(user));
		put.add(Audit_Cf.AUDITLOG.bytes, "cds".getBytes(), Bytes.toBytes(cdsId));
		// The operation is stored as its id string, the form getOp reads back and the operation
		// filters match.
		put.add(Audit_Cf.AUDITLOG.bytes, "operation".getBytes(), Bytes.toBytes(op.getId()));
		
		auditLogTable.put(put);
	}
	
	/**
	 * find audit results by time
	 * @param startTime -1 means 0
	 * @param endTime	-1	means largest long value
	 * @return ResultSet
	 * @throws IOException
	 */
	public ResultSet auditResultByTime(String ctsId, 
			long startTime, long endTime) throws IOException {
		// -1 on either side opens that end; after mapping, a start after the end returns null
		// rather than an empty ResultSet, e.g. (500, 100) gives null and (500, -1) gives 500
		// through Long.MAX_VALUE. Any other negative startTime sorts above every non-negative time
		// in the filters' byte order, so it matches no row with a non-negative time.
		if (startTime == -1)
			startTime = 0;
		if (endTime == -1)
			endTime = Long.MAX_VALUE;
		if (startTime > endTime)
			return null;
			
		ResultSet resultSet = new ResultSet();
		// Starting at the marker key puts the scan at this collection set's first row; the default
		// FilterList requires all three filters to pass.
		byte[] seperator = (ctsId + "+0").getBytes();
		Scan scan = new Scan(seperator);
		byte[] prefix = (ctsId + "+").getBytes();
		SingleColumnValueFilter start = new SingleColumnValueFilter(Audit_Cf.AUDITLOG.bytes,
		            "time".getBytes(), CompareOp.GREATER_OR_EQUAL, Bytes.toBytes(startTime));
		SingleColumnValueFilter end = new SingleColumnValueFilter(Audit_Cf.AUDITLOG.bytes,
		            "time".getBytes(), CompareOp.LESS_OR_EQUAL, Bytes.toBytes(endTime));
		PrefixFilter prefixFilter = new PrefixFilter(prefix);
		FilterList filters = new FilterList();
		filters.addFilter(start);
		filters.addFilter(end);
		filters.addFilter(prefixFilter);
		scan.setFilter(filters);
		
		ResultScanner rs = auditLogTable.getScanner(scan);
		boolean flag = true;
		Result r;
		while ((r = rs.next()) != null) {
			// skip rows of other collection sets
			if (Bytes.startsWith(r.getRow(), prefix)) {
				// The marker has no time, user, cds or operation column, and a
				// SingleColumnValueFilter lets through rows lacking its column unless told
				// otherwise, so the marker reaches this loop; being the start row it can only come
				// first, and flag skips it once.
				if (flag && Bytes.equals(r.getRow(), seperator)) {
					flag = false;
					continue;
				} 
				long time = Bytes.toLong(r.getValue(Audit_Cf.AUDITLOG.bytes, "time".getBytes()));
				String user = Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "user".getBytes()));
				String cdsId = Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "cds".getBytes()));
				AuditOperationType op = AuditOperationType.getOp(
						Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "operation".getBytes())));
				AuditLog log = new AuditLog(time, user, cdsId, op);
				resultSet.getList().add(log);
			}
		}
		
		rs.close();
		return resultSet;
	}
	
	/**
	 * find audit results by user
	 * @param user
	 * @return ResultSet
	 * @throws IOException
	 */
	public ResultSet auditResultByUser(String ctsId, String user) throws IOException {
		// Same scan as auditResultByTime with an exact user match instead of a time range, so the
		// collection set's whole log is searched and results keep row-key order.
		ResultSet resultSet = new ResultSet();
		byte[] seperator = (ctsId + "+0").getBytes();
		Scan scan = new Scan(seperator);
		byte[] prefix = (ctsId + "+").getBytes();
		SingleColumnValueFilter userFilter = new SingleColumnValueFilter(Audit_Cf.AUDITLOG.bytes,
		            "user".getBytes(), CompareOp.EQUAL, Bytes.toBytes(user));
		PrefixFilter prefixFilter = new PrefixFilter(prefix);
		FilterList filters = new FilterList();
		filters.addFilter(userFilter);
		filters.addFilter(prefixFilter);
		scan.setFilter(filters);
		
		ResultScanner rs = auditLogTable.getScanner(scan);
		boolean flag = true;
		Result r;
		while ((r = rs.next()) != null) {
			// skip rows of other collection sets
			if (Bytes.startsWith(r.getRow(), prefix)) {
				if (flag && Bytes.equals(r.getRow(), seperator)) {
					flag = false;
					continue;
				} 
				long time = Bytes.toLong(r.getValue(Audit_Cf.AUDITLOG.bytes, "time".getBytes()));
				String rowUser = Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "user".getBytes()));
				String cdsId = Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "cds".getBytes()));
				AuditOperationType op = AuditOperationType.getOp(
						Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "operation".getBytes())));
				AuditLog log = new AuditLog(time, rowUser, cdsId, op);
				resultSet.getList().add(log);
			}
		}
		
		rs.close();
		return resultSet;
	}
	
	/**
	 * find audit results by cds
	 * @param cdsId
	 * @return ResultSet
	 * @throws IOException
	 */
	public ResultSet auditResultByCds(String ctsId, String cdsId) throws IOException {
		// As auditResultByUser, matching the stored cds id exactly.
		ResultSet resultSet = new ResultSet();
		byte[] seperator = (ctsId + "+0").getBytes();
		Scan scan = new Scan(seperator);
		byte[] prefix = (ctsId + "+").getBytes();
		SingleColumnValueFilter cdsFilter = new SingleColumnValueFilter(Audit_Cf.AUDITLOG.bytes,
				"cds".getBytes(), CompareOp.EQUAL, Bytes.toBytes(cdsId));
		PrefixFilter prefixFilter = new PrefixFilter(prefix);
		FilterList filters = new FilterList();
		filters.addFilter(cdsFilter);
		filters.addFilter(prefixFilter);
		scan.setFilter(filters);
		
		ResultScanner rs = auditLogTable.getScanner(scan);
		boolean flag = true;
		Result r;
		while ((r = rs.next()) != null) {
			// skip rows of other collection sets
			if (Bytes.startsWith(r.getRow(), prefix)) {
				if (flag && Bytes.equals(r.getRow(), seperator)) {
					flag = false;
					continue;
				} 
				long time = Bytes.toLong(r.getValue(Audit_Cf.AUDITLOG.bytes, "time".getBytes()));
				String user = Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "user".getBytes()));
				String rowCdsId = Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "cds".getBytes()));
				AuditOperationType op = AuditOperationType.getOp(
						Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "operation".getBytes())));
				AuditLog log = new AuditLog(time, user, rowCdsId, op);
				resultSet.getList().add(log);
			}
		}
		
		rs.close();
		return resultSet;
	}
	
	/**
	 * find audit results by operation
	 * @param op
	 * @return ResultSet
	 * @throws IOException
	 */
	public ResultSet auditResultByOperation(String ctsId, AuditOperationType op) throws IOException {
		// Matches the stored operation id exactly, so ALL finds only rows logged with id "0", not
		// every operation; auditResult treats ALL as any operation instead.
		ResultSet resultSet = new ResultSet();
		byte[] seperator = (ctsId + "+0").getBytes();
		Scan scan = new Scan(seperator);
		byte[] prefix = (ctsId + "+").getBytes();
		SingleColumnValueFilter opFilter = new SingleColumnValueFilter(Audit_Cf.AUDITLOG.bytes,
		            "operation".getBytes(), CompareOp.EQUAL, Bytes.toBytes(op.getId()));
		PrefixFilter prefixFilter = new PrefixFilter(prefix);
		FilterList filters = new FilterList();
		filters.addFilter(opFilter);
		filters.addFilter(prefixFilter);
		scan.setFilter(filters);
		ResultScanner rs = auditLogTable.getScanner(scan);
		
		boolean flag = true;
		Result r;
		while ((r = rs.next()) != null) {
			// skip rows of other collection sets
			if (Bytes.startsWith(r.getRow(), prefix)) {
				if (flag && Bytes.equals(r.getRow(), seperator)) {
					flag = false;
					continue;
				} 
				long time = Bytes.toLong(r.getValue(Audit_Cf.AUDITLOG.bytes, "time".getBytes()));
				String rowUser = Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "user".getBytes()));
				String rowCdsId = Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "cds".getBytes()));
				AuditOperationType rowOp = AuditOperationType.getOp(
						Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "operation".getBytes())));
				AuditLog log = new AuditLog(time, rowUser, rowCdsId, rowOp);
				resultSet.getList().add(log);
			}
		}
		
		rs.close();
		return resultSet;
	}
	
	/**
	 * find target audit results
	 * @param startTime
	 * @param endTime
	 * @param cdsId
	 * @param userOp
	 * @return ResultSet, or null if startTime is after endTime
	 * @throws IOException 
	 */
	public ResultSet auditResult(String ctsId, long startTime, long endTime, 
			String cdsId, Map<String, AuditOperationType> userOp) throws IOException {
		// The -1 handling and the null result for a reversed range are as in auditResultByTime.
		if (startTime == -1)
			startTime = 0;
		if (endTime == -1)
			endTime = Long.MAX_VALUE;
		if (startTime > endTime)
			return null;
			
		ResultSet resultSet = new ResultSet();
		byte[] seperator = (ctsId + "+0").getBytes();
		Scan scan = new Scan(seperator);
		byte[] prefix = (ctsId + "+").getBytes();
		// Prefix, time range, the optional cds match and the optional user/operation group must
		// all pass.
		FilterList filters = new FilterList(Operator.MUST_PASS_ALL);
		PrefixFilter prefixFilter = new PrefixFilter(prefix);
		filters.addFilter(prefixFilter);
		
		SingleColumnValueFilter start = new SingleColumnValueFilter(Audit_Cf.AUDITLOG.bytes,
		            "time".getBytes(), CompareOp.GREATER_OR_EQUAL, Bytes.toBytes(startTime));
		SingleColumnValueFilter end = new SingleColumnValueFilter(Audit_Cf.AUDITLOG.bytes,
		            "time".getBytes(), CompareOp.LESS_OR_EQUAL, Bytes.toBytes(endTime));
		filters.addFilter(start);
		filters.addFilter(end);
		
		if (cdsId != null) {
			SingleColumnValueFilter cdsFilter = new SingleColumnValueFilter(Audit_Cf.AUDITLOG.bytes,
					"cds".getBytes(), CompareOp.EQUAL, Bytes.toBytes(cdsId));
			filters.addFilter(cdsFilter);
		}
		
		// userOp becomes an OR of per-entry ANDs: an empty user key matches any user and ALL
		// matches any operation. Example: {"bob": SELECT, "": DELETE} keeps bob's SELECT rows and
		// every user's DELETE rows. Being a map, it holds one operation per user; a null map
		// leaves user and operation unrestricted.
		if (userOp != null) {
			FilterList mapFilter = new FilterList(Operator.MUST_PASS_ONE);
			for (String key : userOp.keySet()) {
				AuditOperationType op = userOp.get(key);
				FilterList subFilters = new FilterList(Operator.MUST_PASS_ALL);
				
				if (key.isEmpty() == false) {
					SingleColumnValueFilter userFilter = new SingleColumnValueFilter(Audit_Cf.AUDITLOG.bytes,
							"user".getBytes(), CompareOp.EQUAL, Bytes.toBytes(key));
					subFilters.addFilter(userFilter);
				}
				if (op.getId().equals("0") == false) {
					SingleColumnValueFilter opFilter = new SingleColumnValueFilter(Audit_Cf.AUDITLOG.bytes,
							"operation".getBytes(), CompareOp.EQUAL, Bytes.toBytes(op.getId()));
					subFilters.addFilter(opFilter);
				}
				
				mapFilter.addFilter(subFilters);
			}
			
			filters.addFilter(mapFilter);
		}
		
		scan.setFilter(filters);
		
		ResultScanner rs = auditLogTable.getScanner(scan);
		boolean flag = true;
		Result r;
		while ((r = rs.next()) != null) {
			// skip rows of other collection sets
			if (Bytes.startsWith(r.getRow(), prefix)) {
				// The marker is skipped as in auditResultByTime.
				if (flag && Bytes.equals(r.getRow(), seperator)) {
					flag = false;
					continue;
				} 
				
				long time = Bytes.toLong(r.getValue(Audit_Cf.AUDITLOG.bytes, "time".getBytes()));
				String rowUser = Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "user".getBytes()));
				String rowCdsId = Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "cds".getBytes()));
				AuditOperationType rowOp = AuditOperationType.getOp(
						Bytes.toString(r.getValue(Audit_Cf.AUDITLOG.bytes, "operation".getBytes())));
				AuditLog log = new AuditLog(time, rowUser, rowCdsId, rowOp);
				resultSet.getList().add(log);
			}
		}
		
		rs.close();
		return resultSet;
	}
	
	/**
	 * Runs on the ZooKeeper client's event thread and replaces conf with a fresh read of the
	 * table; the constructor registers the first watch.
	 */
	private class AuditConfChangeWatcher implements Watcher {

		@Override
		public void process(WatchedEvent event) {
			// ZooKeeper watches fire only once, so the watch is set again before each reload, and
			// a failed reload leaves it set. Events other than data changes are ignored.
			if (EventType.NodeDataChanged.equals(event.getType())) {
				try {
					//rewatch
					zk.exists(zkPath, watcher);
					// If readConf fails, conf keeps its previous value until the next change
					// event.
					conf = readConf();
				} catch (KeeperException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

}
