package udms.core.meta;

import java.io.IOException;
import java.util.Map;

import udms.core.meta.exception.MetaDataExistException;
import udms.core.meta.exception.MetaDataNotExistException;
import udms.core.meta.exception.MetaDataTableNameException;
import udms.core.repository.api.CTS;
import udms.core.repository.exception.NullTypeException;

/**
 * Stores MetaData records grouped by table name, where the table name is the record's metaType.
 * Within a table a record is found by its key, so list returns one entry per key. The tests show
 * that after removeMetaData the key is absent from list, and that updateMetaData replaces the
 * value of an existing key. The CTS methods report failures through checked exceptions, unlike the
 * generic methods, which throw Exception.
 */
public interface MetaManager {

	/**
	 * to add a metadata record
	 * 
	 * @param data
	 * @return true if succeed, false if failed
	 */
	public boolean addMetaData(MetaData data) throws Exception;
	
	/**
	 * to remove a metadata record
	 * 
	 * @param tableName
	 *            the type of MetaData
	 * @param key
	 *            the name which is used to search the record in Hbase
	 * @return true if succeed, false if failed
	 */
	public boolean removeMetaData(String tableName,String key)
			throws Exception;

	/**
	 * to update a metadata record
	 * 
	 * @param tableName
	 *            the metaType of MetaData
	 * @param key
	 *            the name which is used to search the record in Hbase
	 * @return true if succeed, false if failed
	 */
	public boolean updateMetaData(String tableName,String key, Object value)
			throws Exception;

	/**
	 * to list the metadata records
	 * 
	 * @param tableName
	 *            the metaType of MetaData
	 * @return the records, keyed by their key
	 */
	public Map<String, MetaData> list(String tableName) throws Exception;

	/**
	 * to get a metadata record
	 * 
	 * @param tableName
	 *            the metaType of MetaData
	 * @param key
	 *            the name which is used to search the record in Hbase
	 * @return the metadata record
	 */
	public MetaData getMetaData(String tableName,String key) throws Exception;

	/**
	 * @param cts
	 * 
	 *            to add a MetaData toe the MetaManager
	 * 
	 * @return true if succeed, false if failed
	 * @throws MetaDataExistException
	 *             the MetaData is already exist
	 * @throws IOException
	 * @throws NullTypeException
	 * @throws MetaDataTableNameException
	 */
	public boolean addCTS(CTS cts) throws NullTypeException, IOException,
			MetaDataExistException, MetaDataTableNameException;

	/**
	 * @param cts
	 *            update the cts meta
	 * @return true if succeed, false if there do not have the meta to update
	 * @throws IOException
	 * @throws NullTypeException
	 * @throws MetaDataTableNameException
	 * @throws MetaDataNotExistException
	 */
	public boolean updateCTS(CTS cts) throws IOException, NullTypeException,
			MetaDataTableNameException, MetaDataNotExistException;

	/**
	 * @param cts
	 * @return true if succeed, false if there do not have the meta to remove
	 * @throws IOException
	 * @throws MetaDataTableNameException
	 * @throws MetaDataNotExistException
	 */
	public boolean removeCTS(CTS cts) throws IOException,
			MetaDataTableNameException, MetaDataNotExistException;

}
