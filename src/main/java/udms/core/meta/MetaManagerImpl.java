/*
 * Stores metadata records in HBase, one table per metadata type, and keeps a MySQL table in step
 * with each CTS when SQL is enabled. Every public operation first maps the type name to a table
 * through toTable and checks whether a row exists under the key. It then builds a Put whose column
 * layout depends on the type, and list and getMetaData read rows back using the same layouts.
 * Plugin types (Analyzer, Indexer, Searcher) keep their jar bytes on DFS and store only a
 * serialized Blob descriptor in the row. The CTS methods run their MySQL create, alter or drop
 * before they touch the DataType row, through the shared conn field.
 */
package udms.core.meta;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.meta.exception.MetaDataExistException;
import udms.core.meta.exception.MetaDataNotExistException;
import udms.core.meta.exception.MetaDataTableNameException;
import udms.core.repository.api.Blob;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.exception.NullTypeException;
import udms.core.repository.impl.CTSImpl;
import udms.core.repository.impl.DFSBlobStoreAccess;
import udms.core.store.api.StoreAccessType;
import udms.core.store.exception.BlobException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.MySqlConnFactory;

public class MetaManagerImpl implements MetaManager {
	final static Logger log = Logger.getLogger(MetaManagerImpl.class);
	private HBaseTableFactory htable;
	/**
	 * Connection for the MySQL operation in progress. It is set from mysqlConnFactory by each of
	 * createMySqlTable, alterMySqlTable and removeMySqlTable. prepare uses it, and closeMySql
	 * closes it, so all three helpers share it.
	 */
	private Connection conn;
	private MySqlConnFactory mysqlConnFactory;
	/**
	 * When false, addCTS, updateCTS and removeCTS skip MySQL entirely. When true, only a CTS whose
	 * access type is MYSQL triggers MySQL work.
	 */
	private boolean enableSql;

	/**
	 * HBase-only manager: enableSql is false, so no code path reaches the null mysqlConnFactory.
	 */
	public MetaManagerImpl(HBaseTableFactory table) {
		this.htable = table;
		this.mysqlConnFactory = null;
		this.enableSql = false;
	}

	public MetaManagerImpl(HBaseTableFactory table, MySqlConnFactory mysqlConnFactory, boolean enableSql) {
		htable = table;
		this.mysqlConnFactory = mysqlConnFactory;
		this.enableSql = enableSql;
	}

	/**
	 * Exact, case-sensitive match of ten type names to their HBase tables. Any other name throws
	 * MetaDataTableNameException, and a null name throws NullPointerException from equals.
	 */
	private static HBaseTableFactory.UDMS_Table toTable(String tableName) throws MetaDataTableNameException {
		if (tableName.equals("DataType")) {
			return HBaseTableFactory.UDMS_Table.DT_TABLE;
		} else if (tableName.equals("NameSpace")) {
			return HBaseTableFactory.UDMS_Table.NS_TABLE;
		} else if (tableName.equals("FeatureType")) {
			return HBaseTableFactory.UDMS_Table.FT_TABLE;
		} else if (tableName.equals("View")) {
			return HBaseTableFactory.UDMS_Table.VIEW_TABLE;
		} else if (tableName.equals("AnalysisDefinition")) {
			return HBaseTableFactory.UDMS_Table.ANALYSISDEF_TABLE;
		} else if (tableName.equals("Analyzer")) {
			return HBaseTableFactory.UDMS_Table.ANALYZER_TABLE;
		} else if (tableName.equals("IndexDefinition")) {
			return HBaseTableFactory.UDMS_Table.INDEXDEF_TABLE;
		} else if (tableName.equals("Indexer")) {
			return HBaseTableFactory.UDMS_Table.INDEXER_TABLE;
		} else if (tableName.equals("SearchDefinition")) {
			return HBaseTableFactory.UDMS_Table.SEARCHDEF_TABLE;
		} else if (tableName.equals("Searcher")) {
			return HBaseTableFactory.UDMS_Table.SEARCHER_TABLE;
		} else {
			log.info("Table name forbbiden.");
			throw new MetaDataTableNameException();
		}
	}

	/**
	 * Java-deserializes a byte array; null or zero-length input yields null instead of a stream
	 * error.
	 */
	private static Object getObjectFromBytes(byte[] objBytes) throws Exception {
		if (objBytes == null || objBytes.length == 0) {
			return null;
		}
		ByteArrayInputStream byteIn = new ByteArrayInputStream(objBytes);
		ObjectInputStream objIn = new ObjectInputStream(byteIn);
		return objIn.readObject();
	}

	/**
	 * Java-serializes an object into a fresh byte array; a null object gives null.
	 */
	private static byte[] getBytesFromObject(Serializable obj) throws Exception {
		if (obj == null)
			return null;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
		objOut.writeObject(obj);
		return byteOut.toByteArray();
	}

	/**
	 * The type name in value.metaType picks both the table and the row layout. An existing row key
	 * is rejected rather than overwritten, and the method returns true once the Put is written.
	 */
	@Override
	public boolean addMetaData(MetaData value) throws IOException, MetaDataExistException, MetaDataTableNameException {

		String tableName = value.metaType;
		HTableInterface table = htable.getTable(toTable(tableName));
		// The existence check happens before any branch, so even a type with no matching branch is
		// checked against its table.
		if (table.exists(new Get(value.key.getBytes()))) {
			log.info("row exists .");
			throw new MetaDataExistException();
		} else {
			// DataType rows use one column family each for FeatureType and Mixin, plus a
			// Properties family that holds PrimaryKey, Encrypt and AccessType.
			if (tableName.equals("DataType")) {
				Map<String, List> map = (Map<String, List>) value.value;
				Put put = new Put(value.key.getBytes());
				for (String key : map.keySet()) {
					if (key.equals("FeatureType") || key.equals("Mixin")) {
						List<String> list = (List<String>) map.get(key);
						// the list holds alternating qualifier / value entries
						for (int i = 0; i < list.size(); i++) {
							byte[] family = key.getBytes();
							// The i++ inside get moves to the value entry, and the loop's own i++
							// moves to the next pair. For example, [name, String, age, int] gives
							// FeatureType:name=String and FeatureType:age=int, so the list needs
							// an even number of entries.
							byte[] qualifier = list.get(i++).getBytes();
							byte[] mixinItem = list.get(i).getBytes();
							put.add(family, qualifier, mixinItem);
						}
					}
					if (key.equals("PrimaryKey")) {
						List<String> list = map.get(key);
						if (list.size() != 0) {
							// Joins the list with colons, for example [id, ts] becomes "id:ts" in
							// Properties:PrimaryKey. An empty list writes no cell at all; list
							// later splits the value on ":".
							StringBuilder sbuilder = new StringBuilder();
							for (int i = 0; i < list.size(); i++) {
								sbuilder.append(list.get(i));
								if (i != (list.size() - 1)) {
									sbuilder.append(":");
								}
							}
							put.add("Properties".getBytes(), key.getBytes(), Bytes.toBytes(sbuilder.toString()));
						}
					}
					if (key.equals("Encrypt")) {
						List<String> list = map.get(key);
						if (list.size() != 0) {
							StringBuilder sbuilder = new StringBuilder();
							for (int i = 0; i < list.size(); i++) {
								sbuilder.append(list.get(i));
								if (i != (list.size() - 1)) {
									sbuilder.append(":");
								}
							}
							put.add("Properties".getBytes(), key.getBytes(), Bytes.toBytes(sbuilder.toString()));
						}
					}

					// Only the first AccessType entry is stored; any further entries are ignored.
					if (key.equals("AccessType")) {
						List<String> list = map.get(key);
						if (list.size() != 0) {
							put.add("Properties".getBytes(), key.getBytes(), list.get(0).getBytes());
						}
					}
				}
				table.put(put);
				log.info("add data ok .");
				return true;
			} else if (tableName.equals("FeatureType")) {
				Map<String, String> map = (Map<String, String>) value.value;
				Put put = new Put(value.key.getBytes());
				for (String key : map.keySet()) {
					put.add("Properties".getBytes(), key.getBytes(), map.get(key).getBytes());
				}
				table.put(put);
				log.info("add data ok .");
				return true;
			} else if (tableName.equals("NameSpace")) {
				// Each map key becomes its own column family with the fixed qualifier "1", so
				// every key must name a family that exists in the table.
				Map<String, String> map = (Map<String, String>) value.value;
				Put put = new Put(value.key.getBytes());
				for (String key : map.keySet()) {
					put.add(key.getBytes(), "1".getBytes(), map.get(key).getBytes());
				}
				table.put(put);
				log.info("add data ok .");
				return true;
			} else if (tableName.equals("View")) {
				Map<String, String> map = (Map<String, String>) value.value;
				Put put = new Put(value.key.getBytes());
				for (String key : map.keySet()) {
					put.add(key.getBytes(), "1".getBytes(), map.get(key).getBytes());
				}
				table.put(put);
				log.info("add data ok .");
				return true;
			} else if (tableName.equals("Analyzer") || tableName.equals("Indexer") || tableName.equals("Searcher")) {
				// writePluginJar pushes the jar to DFS first; the row then holds only the
				// serialized Blob descriptor, not the jar bytes.
				Put put = new Put(value.key.getBytes());
				put.add("MetaFile".getBytes(), "1".getBytes(), writePluginJar(value.key, (byte[]) value.value));
				table.put(put);
				log.info("add data ok .");
				return true;
			} else if (tableName.equals("AnalysisDefinition") || tableName.equals("IndexDefinition")
					|| tableName.equals("SearchDefinition")) {
				// Definition types store the caller's bytes directly in MetaFile:1, with no DFS
				// step.
				Put put = new Put(value.key.getBytes());
				byte[] byts = (byte[]) value.value;
				put.add("MetaFile".getBytes(), "1".getBytes(), byts);
				table.put(put);
				log.info("add data ok .");
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Scans the whole table for the type and rebuilds one MetaData per row key, using the inverse
	 * of the layout that addMetaData writes. Names outside the handled groups are stopped earlier
	 * by toTable.
	 */
	@Override
	public Map<String, MetaData> list(String metaType) throws IOException, MetaDataTableNameException {

		HTableInterface table = htable.getTable(toTable(metaType));
		Scan scan = new Scan();
		ResultScanner scanner = table.getScanner(scan);

		Map<String, MetaData> result = new HashMap<String, MetaData>();
		if (metaType.equals("DataType")) {
			for (Result r : scanner) {
				// All five lists are pre-created, so a DataType entry always has every key, even
				// when the row lacks those cells.
				Map<String, List> value = new HashMap<String, List>();
				List featureTypeList = new ArrayList<String>();
				List mixinList = new ArrayList<String>();
				List primaryKeyList = new ArrayList<String>();
				List accessTypeList = new ArrayList<String>();
				List encryptList = new ArrayList<String>();
				value.put("FeatureType", featureTypeList);
				value.put("Mixin", mixinList);
				value.put("PrimaryKey", primaryKeyList);
				value.put("AccessType", accessTypeList);
				value.put("Encrypt", encryptList);
				String key = new String(r.getRow());
				for (KeyValue kv : r.raw()) {
					if (new String(kv.getQualifier()).equals("PrimaryKey")) {
						// Reverses the colon join done on write; for example, "id:ts" becomes [id,
						// ts].
						String[] primaryKeys = Bytes.toString(kv.getValue()).split(":");
						for (int i = 0; i < primaryKeys.length; i++) {
							value.get(new String(kv.getQualifier())).add(primaryKeys[i]);
						}
					}
					if (new String(kv.getQualifier()).equals("Encrypt")) {
						String[] encrypts = Bytes.toString(kv.getValue()).split(":");
						for (int i = 0; i < encrypts.length; i++) {
							value.get(new String(kv.getQualifier())).add(encrypts[i]);
						}
					}
					// The else-if chain after this check places FeatureType and Mixin cells back
					// into alternating qualifier/value order, for example name, String, age, int.
					if (new String(kv.getQualifier()).equals("AccessType")) {
						value.get(new String(kv.getQualifier())).add(new String(kv.getValue()));
					} else if (new String(kv.getFamily()).equals("FeatureType")) {
						value.get(new String(kv.getFamily())).add(new String(kv.getQualifier()));
						value.get(new String(kv.getFamily())).add(new String(kv.getValue()));
					} else if (new String(kv.getFamily()).equals("Mixin")) {
						value.get(new String(kv.getFamily())).add(new String(kv.getQualifier()));
						value.get(new String(kv.getFamily())).add(new String(kv.getValue()));
					}
				}

				result.put(key, new MetaData(key, metaType, (Object) value));

			}

			return result;
		} else if (metaType.equals("FeatureType")) {
			for (Result r : scanner) {
				Map<String, String> value = new HashMap<String, String>();
				String key = new String(r.getRow());
				for (KeyValue kv : r.raw()) {
					value.put(new String(kv.getQualifier()), new String(kv.getValue()));
				}
				result.put(key, new MetaData(key, metaType, (Object) value));
			}
			return result;
		} else if (metaType.equals("NameSpace") || metaType.equals("View")) {
			for (Result r : scanner) {
				Map<String, String> value = new HashMap<String, String>();
				String key = new String(r.getRow());
				for (KeyValue kv : r.raw()) {
					// Rebuilds the map from family names, because NameSpace and View write each
					// key as a family with qualifier "1".
					value.put(new String(kv.getFamily()), new String(kv.getValue()));
				}
				result.put(key, new MetaData(key, metaType, (Object) value));
			}
			return result;
		} else if (metaType.equals("AnalysisDefinition") || metaType.equals("Analyzer")
				|| metaType.equals("IndexDefinition") || metaType.equals("Indexer")
				|| metaType.equals("SearchDefinition") || metaType.equals("Searcher")) {
			// For plugin types, the value returned here is the stored Blob descriptor bytes, not
			// the jar fetched from DFS as in getMetaData. If a row has several cells, the last one
			// put into the map wins.
			for (Result r : scanner) {
				String key = new String(r.getRow());
				for (KeyValue kv : r.raw()) {
					byte[] value = kv.getValue();
					result.put(key, new MetaData(key, metaType, value));
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Returns null when the key has no row. For plugin types, it returns the jar content read back
	 * from DFS instead of the stored descriptor.
	 */
	@Override
	public MetaData getMetaData(String metaType, String key) throws IOException, MetaDataTableNameException {

		HTableInterface table = htable.getTable(toTable(metaType));
		MetaData result = null;
		Get get = new Get(key.getBytes());
		if (table.exists(get)) {
			Result r = table.get(get);
			KeyValue[] kv = r.raw();
			// Only the first cell of the row is read; the plugin and definition layouts write a
			// single MetaFile:1 cell.
			byte[] value = kv[0].getValue();
			byte[] blobValue = null;
			if (metaType.equals("Analyzer") || metaType.equals("Indexer") || metaType.equals("Searcher")) {
				// The descriptor is deserialized, and its getValue result is passed to DFS to open
				// the jar. A BlobException becomes an IOException that names the blob.
				Blob blob = Blob.fromBytes(value);
				try {
					InputStream in = DFSBlobStoreAccess.getPluginInputStream(blob.getValue());
					try {
						blobValue = transformInputStreamToByte(in);
					} finally {
						in.close();
					}
				} catch (BlobException e) {
					throw new IOException("Can not get plugin: " + blob.getName());
				}
			} else {
				blobValue = value;
			}
			if (blobValue != null) {
				result = new MetaData(key, metaType, blobValue);
			}
		}
		return result;
	}

	/**
	 * Writes a plugin's jar bytes to DFS and returns the serialized Blob descriptor that its row
	 * stores under MetaFile:1.
	 */
	private byte[] writePluginJar(String key, byte[] byts) throws IOException {
		// The Blob is built from "jar", the jar length and the metadata key; its serialized form
		// is what callers store in the row.
		Blob blob = new Blob("jar", (long) byts.length, key);
		OutputStream out;
		try {
			out = DFSBlobStoreAccess.getPluginOutputStream(blob);
		} catch (BlobException e) {
			throw new IOException(
					"Fail to get outputstream for plugin: " + blob.getName());
		}
		try {
			out.write(byts);
		} finally {
			// Closing in finally makes sure the DFS stream is released even if the write throws.
			out.close();
		}
		return Blob.toBytes(blob);
	}

	/**
	 * Copies the stream one byte at a time until read returns -1. The caller keeps ownership and
	 * must close the input.
	 */
	private byte[] transformInputStreamToByte(InputStream input) throws IOException {
		int ch;
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		while ((ch = input.read()) != -1) {
			bytestream.write(ch);
		}
		byte imgdata[] = bytestream.toByteArray();
		bytestream.close();
		return imgdata;
	}

	/**
	 * Throws MetaDataNotExistException when the key has no row. For plugin types, the DFS jar is
	 * removed before the row is deleted.
	 */
	@Override
	public boolean removeMetaData(String metaType, String key)
			throws IOException, MetaDataTableNameException, MetaDataNotExistException {

		HTableInterface table = htable.getTable(toTable(metaType));
		if (table.exists(new Get(key.getBytes()))) {
			if (metaType.equals("Analyzer") || metaType.equals("Indexer") || metaType.equals("Searcher")) {
				Result r = table.get(new Get(key.getBytes()));
				KeyValue[] kv = r.raw();
				byte[] value = kv[0].getValue();
				Blob blob = Blob.fromBytes(value);
				try {
					// A failed DFS delete is only logged at debug level; the row is still deleted
					// and true is returned.
					DFSBlobStoreAccess.deletePlugin(blob.getValue());
				} catch (BlobException e) {
					log.debug("Fail to delete plugin on dfs, " + e.getMessage());
				}
			}
			Delete delete = new Delete(key.getBytes());
			table.delete(delete);
			log.info("remove data ok .");
			return true;
		} else {
			throw new MetaDataNotExistException();
		}
	}

	/**
	 * Replaces a row completely: the old row (and a plugin's DFS jar) is deleted, then the new
	 * value is written using the same layout as addMetaData.
	 */
	@Override
	public boolean updateMetaData(String metaType, String key, Object value)
			throws IOException, MetaDataTableNameException, MetaDataNotExistException {

		String tableName = metaType;
		HTableInterface table = htable.getTable(toTable(metaType));

		if (table.exists(new Get(key.getBytes()))) {
			if (metaType.equals("Analyzer") || metaType.equals("Indexer") || metaType.equals("Searcher")) {
				Result r = table.get(new Get(key.getBytes()));
				KeyValue[] kv = r.raw();
				byte[] bvalue = kv[0].getValue();
				Blob blob = Blob.fromBytes(bvalue);
				try {
					DFSBlobStoreAccess.deletePlugin(blob.getValue());
				} catch (BlobException e) {
					log.debug("Fail to delete plugin on dfs, " + e.getMessage());
				}
			}
			Delete delete = new Delete(key.getBytes());
			// Deleting first means any column in the old row but missing from the new value is
			// gone afterwards, not merged.
			table.delete(delete);
			if (tableName.equals("DataType")) {
				Map<String, List> map = (Map<String, List>) value;
				Put put = new Put(key.getBytes());
				for (String o : map.keySet()) {
					if (o.equals("FeatureType") || o.equals("Mixin")) {
						List<String> list = (List<String>) map.get(o);
						// the list holds alternating qualifier / value entries
						for (int i = 0; i < list.size(); i++) {
							byte[] family = o.getBytes();
							byte[] qualifier = list.get(i++).getBytes();
							byte[] mixinItem = list.get(i).getBytes();
							put.add(family, qualifier, mixinItem);
						}
					}
					if (o.equals("PrimaryKey")) {
						List<String> list = map.get(o);
						if (list.size() != 0) {
							StringBuilder sbuilder = new StringBuilder();
							for (int i = 0; i < list.size(); i++) {
								sbuilder.append(list.get(i));
								if (i != (list.size() - 1)) {
									sbuilder.append(":");
								}
							}
							put.add("Properties".getBytes(), o.getBytes(), Bytes.toBytes(sbuilder.toString()));
						}
					}
					if (o.equals("Encrypt")) {
						List<String> list = map.get(o);
						if (list.size() != 0) {
							StringBuilder sbuilder = new StringBuilder();
							for (int i = 0; i < list.size(); i++) {
								sbuilder.append(list.get(i));
								if (i != (list.size() - 1)) {
									sbuilder.append(":");
								}
							}
							put.add("Properties".getBytes(), o.getBytes(), Bytes.toBytes(sbuilder.toString()));
						}
					}

					if (o.equals("AccessType")) {
						List<String> list = map.get(o);
						if (list.size() != 0) {
							put.add("Properties".getBytes(), o.getBytes(), list.get(0).getBytes());
						}
					}
				}
				table.put(put);
				log.info("update data ok .");
				return true;
			} else if (tableName.equals("FeatureType")) {
				Map<String, String> map = (Map<String, String>) value;
				Put put = new Put(key.getBytes());
				for (Object o : map.keySet()) {
					put.add("Properties".getBytes(), o.toString().getBytes(), map.get(o).getBytes());
				}
				table.put(put);
				log.info("update data ok .");
				return true;
			} else if (tableName.equals("NameSpace")) {
				Map<String, String> map = (Map<String, String>) value;
				Put put = new Put(key.getBytes());
				for (Object o : map.keySet()) {
					put.add(o.toString().getBytes(), "1".getBytes(), map.get(o).getBytes());
				}
				table.put(put);
				log.info("update data ok .");
				return true;
			} else if (tableName.equals("View")) {
				Map<String, String> map = (Map<String, String>) value;
				Put put = new Put(key.getBytes());
				for (Object o : map.keySet()) {
					put.add(o.toString().getBytes(), "1".getBytes(), map.get(o).getBytes());
				}
				table.put(put);
				log.info("update data ok .");
				return true;
			} else if (tableName.equals("AnalysisDefinition") || tableName.equals("Analyzer")
					|| tableName.equals("IndexDefinition") || tableName.equals("Indexer")
					|| tableName.equals("SearchDefinition") || tableName.equals("Searcher")) {
				Put put = new Put(key.getBytes());
				byte[] byts = (byte[]) value;
				// For plugins, the new jar is written to DFS after the old one was deleted above,
				// and the descriptor replaces the raw bytes.
				if (tableName.equals("Analyzer") || tableName.equals("Indexer") || tableName.equals("Searcher")) {
					byts = writePluginJar(key, byts);
				}
				put.add("MetaFile".getBytes(), "1".getBytes(), byts);
				table.put(put);
				log.info("update data ok .");
				return true;
			} else {
				return false;
			}
		} else {
			throw new MetaDataNotExistException();
		}
	}

	/**
	 * The MySQL table is created before the map is checked and before addMetaData runs. If
	 * NullTypeException or MetaDataExistException is thrown, the MySQL table has already been
	 * created.
	 */
	@Override
	public boolean addCTS(CTS cts)
			throws NullTypeException, IOException, MetaDataExistException, MetaDataTableNameException {
		if (cts.getAccessType().equals(StoreAccessType.MYSQL) && enableSql)
			createMySqlTable(cts);
		Map<String, List<String>> value = CTSImpl.CTSToMap(cts);
		// A CTS must declare at least one FeatureType or Mixin entry; otherwise nothing is written
		// to HBase.
		if (value.get("FeatureType").size() == 0 && value.get("Mixin").size() == 0) {
			throw new NullTypeException("CTS");
		}
		MetaData metaData = new MetaData(cts.getCTSName().toString(), "DataType", value);
		return this.addMetaData(metaData);
	}

	/**
	 * Alters the MySQL table to match the new features first, then replaces the DataType row
	 * through updateMetaData.
	 */
	@Override
	public boolean updateCTS(CTS cts)
			throws IOException, NullTypeException, MetaDataTableNameException, MetaDataNotExistException {
		if (cts.getAccessType().equals(StoreAccessType.MYSQL) && enableSql)
			alterMySqlTable(cts);
		Map<String, List<String>> value = CTSImpl.CTSToMap(cts);
		if (value.get("FeatureType").size() == 0 && value.get("Mixin").size() == 0) {
			throw new NullTypeException("CTS");
		}
		return this.updateMetaData("DataType", cts.getCTSName().toString(), (Object) value);
	}

	@Override
	public boolean removeCTS(CTS cts) throws IOException, MetaDataTableNameException, MetaDataNotExistException {
		// The MySQL table is dropped before the HBase row is checked, so a missing row still
		// raises MetaDataNotExistException after the drop.
		if (cts.getAccessType().equals(StoreAccessType.MYSQL) && enableSql)
			removeMySqlTable(cts);
		return this.removeMetaData("DataType", cts.getCTSName().toString());
	}

	private static String quoteIdentifier(String name) {
		// Wraps a name in backticks and doubles any backtick inside, for example a`b becomes
		// `a``b`.
		return "`" + name.replace("`", "``") + "`";
	}

	/**
	 * Closes the previous statement before preparing the next one on conn, so each helper keeps
	 * only one open statement.
	 */
	private PreparedStatement prepare(PreparedStatement old, String sql) throws SQLException {
		if (old != null) {
			old.close();
		}
		return conn.prepareStatement(sql);
	}

	/**
	 * Closes the result set, statement and shared connection in that order. Each close has its own
	 * try, so one failure is logged without skipping the others.
	 */
	private void closeMySql(PreparedStatement ps, ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
		try {
			if (ps != null)
				ps.close();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Drops the MySQL table for the CTS inside the database named by its namespace prefix.
	 */
	private void removeMySqlTable(CTS cts) throws IOException {
		String ctsNameStr = cts.getCTSName().toString();
		// The CTS name must contain a colon; for example, "sales:orders" gives database "sales"
		// and table "orders".
		String ns = ctsNameStr.substring(0, ctsNameStr.indexOf(":"));
		String ctsNameStrWithoutNS = ctsNameStr.substring(ctsNameStr.indexOf(":") + 1, ctsNameStr.length());
		conn = mysqlConnFactory.getConnByCTS(ctsNameStr);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql;
			try {
				// If "use" fails, the database is assumed to be missing, so it is created and
				// selected. A failure in that fallback escapes as SQLException.
				ps = prepare(ps, "use " + quoteIdentifier(ns));
				ps.execute();
			} catch (Exception e) {
				ps = prepare(ps, "create database " + quoteIdentifier(ns));
				ps.execute();
				ps = prepare(ps, "use " + quoteIdentifier(ns));
				ps.execute();
			}
			sql = "drop table " + quoteIdentifier(ctsNameStrWithoutNS);
			ps = prepare(ps, sql);
			ps.execute();
		} catch (SQLException e) {
			log.error(e.getMessage());
			throw new IOException("Error when altering mysql table: " + ctsNameStr, e);
		} finally {
			closeMySql(ps, rs);
		}
	}

	/**
	 * Brings an existing MySQL table in line with the CTS features in three statements, run in
	 * this order: drop, then modify, then add.
	 */
	private void alterMySqlTable(CTS cts) throws IOException {
		String ctsNameStr = cts.getCTSName().toString();
		String ns = ctsNameStr.substring(0, ctsNameStr.indexOf(":"));
		String ctsNameStrWithoutNS = ctsNameStr.substring(ctsNameStr.indexOf(":") + 1, ctsNameStr.length());
		conn = mysqlConnFactory.getConnByCTS(ctsNameStr);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql;
			try {
				ps = prepare(ps, "use " + quoteIdentifier(ns));
				ps.execute();
			} catch (Exception e) {
				ps = prepare(ps, "create database " + quoteIdentifier(ns));
				ps.execute();
				ps = prepare(ps, "use " + quoteIdentifier(ns));
				ps.execute();
			}
			Map<String, String> featureToTypeStrMap = getFeatureToTypeMap(cts);
			Map<String, String> featureToAlter = new HashMap<String, String>();
			Map<String, String> featureToDrop = new HashMap<String, String>();
			// Reads the current columns from "desc", comparing each Type with the column types
			// produced by getFeatureToTypeMap.
			sql = "desc " + quoteIdentifier(ctsNameStrWithoutNS);
			ps = prepare(ps, sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String fieldName = rs.getString("Field");
				String type = rs.getString("Type");
				// The CDSId key column stays as it is.
				if (fieldName.equals("CDSId")) {
					continue;
				}
				// Columns with no matching feature are queued for dropping.
				if (!featureToTypeStrMap.keySet().contains(fieldName)) {
					featureToDrop.put(fieldName, type);
					continue;
				} else {
					String newType = featureToTypeStrMap.get(fieldName);
					// Only a textual type difference triggers a modify, for example "text" against
					// "double".
					if (!type.equals(newType)) {
						featureToAlter.put(fieldName, newType);
					}
					// Removing matched features leaves only the new ones in the map for the add
					// step. For example, columns a int(11), b text with features a→double, c→text
					// give drop b, modify a double, add c text.
					featureToTypeStrMap.remove(fieldName);
				}
			}
			StringBuilder sql0 = new StringBuilder();
			int i;
			if (!(featureToDrop.isEmpty())) {
				sql0.append("alter table " + quoteIdentifier(ctsNameStrWithoutNS) + " drop ");
				i = 0;
				for (Map.Entry<String, String> entry : featureToDrop.entrySet()) {
					sql0.append(quoteIdentifier(entry.getKey()));
					// The counter i leaves out the separator after the last entry; the same
					// pattern is used in the modify and add loops.
					if (i != (featureToDrop.size() - 1))
						sql0.append(", drop ");
					i++;
				}
				sql = sql0.toString();
				ps = prepare(ps, sql);
				ps.execute();
			}
			if (!(featureToAlter.isEmpty())) {
				sql0.setLength(0);
				sql0.append("alter table " + quoteIdentifier(ctsNameStrWithoutNS) + " modify ");
				i = 0;
				for (Map.Entry<String, String> entry : featureToAlter.entrySet()) {
					sql0.append(quoteIdentifier(entry.getKey()));
					sql0.append(" ");
					sql0.append(entry.getValue());
					if (i != (featureToAlter.size() - 1))
						sql0.append(", modify ");
					i++;
				}
				sql = sql0.toString();
				ps = prepare(ps, sql);
				ps.execute();
			}
			if (!(featureToTypeStrMap.isEmpty())) {
				sql0.setLength(0);
				sql0.append("alter table " + quoteIdentifier(ctsNameStrWithoutNS) + " add ");
				i = 0;
				for (Map.Entry<String, String> entry : featureToTypeStrMap.entrySet()) {
					sql0.append(quoteIdentifier(entry.getKey()));
					sql0.append(" ");
					sql0.append(entry.getValue());
					if (i != (featureToTypeStrMap.size() - 1))
						sql0.append(", add ");
					i++;
				}
				sql = sql0.toString();
				ps = prepare(ps, sql);
				ps.execute();
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
			throw new IOException("Error when altering mysql table: " + ctsNameStr, e);
		} finally {
			closeMySql(ps, rs);
		}

	}

	/**
	 * Creates the MySQL table for a new CTS, selecting or creating its namespace database first.
	 */
	private void createMySqlTable(CTS cts) throws IOException {
		String ctsNameStr = cts.getCTSName().toString();
		String ns = ctsNameStr.substring(0, ctsNameStr.indexOf(":"));
		String ctsNameStrWithoutNS = ctsNameStr.substring(ctsNameStr.indexOf(":") + 1, ctsNameStr.length());
		conn = mysqlConnFactory.getConnByCTS(ctsNameStr);
		PreparedStatement ps = null;
		try {
			String sql;
			try {
				ps = prepare(ps, "use " + quoteIdentifier(ns));
				ps.execute();
			} catch (Exception e) {
				ps = prepare(ps, "create database " + quoteIdentifier(ns));
				ps.execute();
				ps = prepare(ps, "use " + quoteIdentifier(ns));
				ps.execute();
			}
			Map<String, String> featureToTypeStrMap = getFeatureToTypeMap(cts);
			StringBuilder sql0 = new StringBuilder();
			sql0.append("create table ");
			sql0.append(quoteIdentifier(ctsNameStrWithoutNS));
			// Every table starts with a CDSId text column, which alterMySqlTable always leaves in
			// place.
			sql0.append(" (CDSId text, ");
			int i = 0;
			for (Map.Entry<String, String> entry : featureToTypeStrMap.entrySet()) {
				sql0.append(quoteIdentifier(entry.getKey()));
				sql0.append(" ");
				sql0.append(entry.getValue());
				if (i != (featureToTypeStrMap.size() - 1))
					sql0.append(", ");
				i++;
			}
			// For one feature x of type INTEGER, the statement becomes "create table `orders`
			// (CDSId text, `x` int(11)) CHARSET=utf8".
			sql0.append(") CHARSET=utf8");
			sql = sql0.toString();
			log.debug("create cts sql stmt: " + sql);
			ps = prepare(ps, sql);
			ps.execute();
		} catch (SQLException e) {
			log.error(e.getMessage());
			throw new IOException("Error when creating mysql table: " + ctsNameStr, e);
		} finally {
			closeMySql(ps, null);
		}
	}

	/**
	 * Maps each feature to a MySQL column type by the name of its primitive value type: INTEGER,
	 * DOUBLE and DECIMAL get numeric types, BLOB, VECTOR and MATRIX get varbinary(5000), and every
	 * other name gets text.
	 */
	private Map<String, String> getFeatureToTypeMap(CTS cts) {
		Map<String, String> featureToTypeMap = new HashMap<String, String>();
		Map<String, FeatureType> features = cts.getFeatures();
		for (Map.Entry<String, FeatureType> feature : features.entrySet()) {
			String featureName = feature.getKey();
			String valueTypeStr = feature.getValue().getValueType().getPrimitiveValueType().getName();
			if (valueTypeStr.equals("INTEGER")) {
				featureToTypeMap.put(featureName, "int(11)");
			} else if (valueTypeStr.equals("DOUBLE")) {
				featureToTypeMap.put(featureName, "double");
			} else if (valueTypeStr.equals("DECIMAL")) {
				featureToTypeMap.put(featureName, "decimal(13,0)");
			} else if (valueTypeStr.equals("BLOB") || valueTypeStr.equals("VECTOR") || valueTypeStr.equals("MATRIX")) {
				featureToTypeMap.put(featureName, "varbinary(5000)");
			} else {
				featureToTypeMap.put(featureName, "text");
			}
		}
		return featureToTypeMap;
	}
}
