/*
 * Stores CDS records in MySQL, one table per CTS, where a CTS name "ns:Table" picks database ns
 * and table Table. create and update first sort each non-null feature into a string map or a byte
 * map through formatFeatures. They then build a parameterized insert or update from the two maps,
 * switch the session with "use ns", and bind the values in the same map order. read and delete
 * recover the CTS name from the CDSId text, and read decodes each column back through the
 * feature's ValueType. All operations share one Connection, set at construction or taken lazily
 * from the connection factory.
 */
package udms.core.store.impl;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.log.impl.LockManager;
import udms.core.log.impl.Transaction;
import udms.core.process.taskproducer.api.TaskHistory;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.ValueType;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.CDSImpl;
import udms.core.store.api.StoreAccess;
import udms.core.store.api.UDMSResultScanner;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.CDSTaskLockedException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.udbc.server.exception.ArgumentException;
import udms.core.utils.LocalMySqlConn;
import udms.core.utils.MySqlConnFactory;

public class MySqlStoreAccess implements StoreAccess {

    /**
     * Shared by every operation. The first two constructors set it; otherwise the first call fills
     * it from mysqlConnFactory using that call's CTS name, and it is then kept for all later calls
     * whatever their CTS.
     */
    private Connection conn;
    /**
     * Used by listCDSbyCTS to rebuild CDSId objects from the stored id strings.
     */
    private final IdGenerator idGenerator;
    /**
     * Used by read to look up the CTS, and with it the feature value types, for a CDSId.
     */
    private final TypeManager typeManager;
    /**
     * Set only by the factory constructor; the other constructors leave it null, and conn is
     * already non-null there, so it is never reached.
     */
    private MySqlConnFactory mysqlConnFactory;
    private static Logger logger = Logger.getLogger(MySqlStoreAccess.class);

    /**
     * Opens the connection eagerly through LocalMySqlConn, so no factory is needed and every CTS
     * is served by this one connection.
     */
    public MySqlStoreAccess(String sqlHostURL, String username, String password, IdGenerator idGenerator, TypeManager typeManager) {
        this.conn = new LocalMySqlConn(sqlHostURL, username, password);
        this.idGenerator = idGenerator;
        this.typeManager = typeManager;
    }

    public MySqlStoreAccess(String sqlHostURL, String username, IdGenerator idGenerator, TypeManager typeManager) {
        this(sqlHostURL, username, "CHANGE_ME", idGenerator, typeManager);
    }
    
    /**
     * Leaves conn null, so the first operation obtains a connection from the factory based on its
     * own CTS name.
     */
    public MySqlStoreAccess(MySqlConnFactory mysqlConnFactory, IdGenerator idGenerator, TypeManager typeManager) {
        this.idGenerator = idGenerator;
        this.typeManager = typeManager;
        this.mysqlConnFactory = mysqlConnFactory;
    }

    @Override
    public void initialize(TypeManager typeManager) {

    }
    
    /**
     * Sorts the CDS's non-null features by primitive value type. BLOB, VECTOR, STRING, URI and
     * MATRIX values are encoded with ValueType.toBytes into featureByteMap, LINK values go in as
     * the UTF-8 bytes of their string form, and every other type goes into featureStrMap as its
     * string form. Features whose value is null are left out of both maps, so create omits those
     * columns and update leaves them untouched. It always returns true, and failures surface as
     * exceptions.
     */
    private boolean formatFeatures(CDS cds, Map<String, String> featureStrMap, Map<String, byte[]> featureByteMap) throws FeatureNameNotFoundException, IllegalArgumentException {
        
        CTS cts = cds.getCTS();
        Map<String, FeatureType> features = cts.getFeatures();
        for (Map.Entry<String, FeatureType> entry: features.entrySet()) {
            String featureName = entry.getKey();
            FeatureType ft = entry.getValue();
            ValueType vt = ft.getValueType();
            Object value = cds.getFeature(featureName);
            if (value==null) {
                continue;
            }
            if (vt.getPrimitiveValueType().getName().equals("BLOB")
                    || vt.getPrimitiveValueType().getName().equals("VECTOR")
                    || vt.getPrimitiveValueType().getName().equals("STRING")
                    || vt.getPrimitiveValueType().getName().equals("URI")
                    || vt.getPrimitiveValueType().getName().equals("MATRIX")) { 
                byte[] valueBytes = vt.toBytes(value);
                featureByteMap.put(featureName, valueBytes);
            } else if (vt.getPrimitiveValueType().getName().equals("LINK")) {
                // Stored as the bytes of the link's string form; read reverses this with
                // Bytes.toString and then fromString.
                byte[] valueBytes = Bytes.toBytes(vt.toString(value));
                featureByteMap.put(featureName, valueBytes);
            } else { //all the other String type
                String valueStr = vt.toString(value);
                featureStrMap.put(featureName, valueStr);
            }
        }
        return true;
    }
    
    /**
     * Inserts one row with CDSId first, then the string features, then the byte features. The
     * column list is built by iterating the two maps, and the parameters are bound by iterating
     * them again; neither map changes in between, so HashMap gives the same order both times and
     * column k stays aligned with parameter k. For example, string features a and b plus byte
     * feature c give "insert into T (CDSId, a, b, c) values (?, ?, ?, ?)". Returns the same cds
     * object it was given.
     */
    @Override
    public CDS create(CDS cds, boolean triggerTask, Transaction trx, String counterId) throws InvalidCDSException, NameSpaceNotFoundException, CTSNotFoundException, FeatureTypeNotFoundException, TypeException, CDSException, IllegalFeatureValueException, CDSLockedException {
        PreparedStatement ps = null;
        String ctsNameStr = cds.getCTS().getCTSName().toString();
        // Lazily obtains the shared connection for this CDS's CTS when no constructor set one.
        if (this.conn == null)
        	this.conn = this.mysqlConnFactory.getConnByCTS(ctsNameStr);

        try {
            StringBuilder sql = new StringBuilder("");
            StringBuilder features = new StringBuilder("");
            StringBuilder values = new StringBuilder("");
            int i = 1;
            Map<String, String> featureStrMap = new HashMap<String, String>();
            Map<String, byte[]> featureByteMap = new HashMap<String, byte[]>();
            this.formatFeatures(cds, featureStrMap, featureByteMap);
            
            if (!featureStrMap.isEmpty()) {
                // i counts entries so that a separator follows every entry except the last.
                for (Map.Entry<String, String> entry: featureStrMap.entrySet()) {
                    features.append(entry.getKey());
                    values.append("?");
                    if (i!=featureStrMap.size()) {
                        features.append(", ");
                        values.append(", ");
                    }
                    i++;
                }
            }
            
            if (!featureByteMap.isEmpty()) {
                // Joins the byte columns to the string columns with a comma only when some string
                // column was already written.
                if (features.length()!=0) {
                    features.append(", ");
                    values.append(", ");
                }
                i = 1;
                for (Map.Entry<String, byte[]> entry: featureByteMap.entrySet()) {
                    features.append(entry.getKey());
                    values.append("?");
                    if (i!=featureByteMap.size()) {
                        features.append(", ");
                        values.append(", ");
                    }
                    i++;
                }
            }
            // For "geo:Point", ns is "geo" and the table is "Point". A name without ':' makes
            // substring(0, -1) throw StringIndexOutOfBoundsException, which none of the catch
            // blocks wrap.
            String ns = ctsNameStr.substring(0, ctsNameStr.indexOf(":"));
            String ctsNameStrWithoutNS = ctsNameStr.substring(ctsNameStr.indexOf(":") + 1, ctsNameStr.length());

            sql.append("insert into ");
            sql.append(ctsNameStrWithoutNS);
            sql.append(" (CDSId, ");
            sql.append(features);
            sql.append(") values (");
            sql.append("?");
            sql.append(", ");
            sql.append(values);
            sql.append(")");

            logger.debug("sql preparedstatement for create operation: "+sql.toString());
            // The table name in the statement is unqualified, so the session's default database
            // must be switched to the namespace first. This switch applies to the shared
            // connection, not just to this statement.
            ps = this.conn.prepareStatement("use "+ns);
            ps.execute();
            ps.close();
            ps = this.conn.prepareStatement(sql.toString());
            // parameters: CDSId, then string features, then binary features
            i = 1;
            // Index 1 binds CDSId, matching the first column in the list.
            ps.setString(i++, cds.getId().toString());
            for (Map.Entry<String, String> entry: featureStrMap.entrySet()) {
                ps.setString(i++, entry.getValue());
            }
            if (!featureByteMap.isEmpty()) {
                for (Map.Entry<String, byte[]> entry: featureByteMap.entrySet()) {
                    ps.setBytes(i, entry.getValue());
                    i++;
                }
            }
            ps.executeUpdate();
        
        } catch (SQLException e) {
            throw new CDSException("Sql statement exeucte error: ", e);
        } catch (FeatureNameNotFoundException e) {
            throw new CDSException("Feature not found: ", e);
        } catch (IllegalArgumentException e) {
            throw new CDSException("Argument not correct: ", e);
        } finally {
            // A closing failure is also wrapped as CDSException; because it is thrown from
            // finally, it replaces any exception already in flight.
            if (ps != null)
                try {
                    if (ps != null) {
                        ps.close();
                    }
                } catch (SQLException e) {
                    throw new CDSException("Sql error when closing sql components: ", e);
                }
        }
        return cds;
    }

    /**
     * Writes each non-null feature of cds into the row with a matching CDSId, as "update T set
     * a=?, b=?, c=? where CDSId=?". The placeholders follow the same string-then-byte map order
     * that is used for binding, so the id is always the last parameter. Features missing from the
     * maps keep their stored values. If no row matches, executeUpdate changes nothing and no
     * exception is raised here.
     */
    @Override
    public CDS update(CDS cds, boolean triggerTask, Transaction trx, TaskHistory th, String batchTaskVersion) throws CDSNotFoundException, CDSLockedException, InvalidCDSException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, FeatureTypeNotFoundException, IllegalFeatureValueException, CDSTaskLockedException {
        PreparedStatement ps = null;
        String ctsNameStr = cds.getCTS().getCTSName().toString();
        if (this.conn == null)
        	this.conn = this.mysqlConnFactory.getConnByCTS(ctsNameStr);
                
        try {
            StringBuilder sql = new StringBuilder();
            StringBuilder updateStr = new StringBuilder();
            Map<String, String> featureStrMap = new HashMap<String, String>();
            Map<String, byte[]> featureByteMap = new HashMap<String, byte[]>();
            this.formatFeatures(cds, featureStrMap, featureByteMap);
            int i = 1;
            for (Map.Entry<String, String> entry: featureStrMap.entrySet()) {
                updateStr.append(entry.getKey()+"=?");
                if (i!=featureStrMap.size()) {
                    updateStr.append(", ");
                }
                i++;
            }
            if (!featureByteMap.isEmpty()) {
                // Adds the comma between the two groups only when string assignments precede the
                // byte ones.
                if (updateStr.length() != 0) {
                    updateStr.append(", ");
                }
                i = 1;
                for (Map.Entry<String, byte[]> entry: featureByteMap.entrySet()) {
                    updateStr.append(entry.getKey()+"=?");
                    if (i!=featureByteMap.size()) {
                        updateStr.append(", ");
                    }
                    i++;
                }
            }
            String ns = ctsNameStr.substring(0, ctsNameStr.indexOf(":"));
            String ctsNameStrWithoutNS = ctsNameStr.substring(ctsNameStr.indexOf(":") + 1, ctsNameStr.length());

            sql.append("update ");
            sql.append(ctsNameStrWithoutNS);
            sql.append(" set ");
            sql.append(updateStr);
            sql.append(" where CDSId=");
            sql.append("?");
            logger.debug(sql.toString());
            ps = this.conn.prepareStatement("use "+ns);
            ps.execute();
            ps.close();
            ps = this.conn.prepareStatement(sql.toString());
            // parameters: string features, then binary features, then CDSId
            i = 1;
            for (Map.Entry<String, String> entry: featureStrMap.entrySet()) {
                ps.setString(i++, entry.getValue());
            }
            if (!featureByteMap.isEmpty()) {
                for (Map.Entry<String, byte[]> entry: featureByteMap.entrySet()) {
                    ps.setBytes(i, entry.getValue());
                    i++;
                }
            }
            // i now points one past the last feature parameter, which is the where-clause
            // placeholder.
            ps.setString(i, cds.getId().toString());
            ps.executeUpdate();
            return cds;
        } catch (SQLException e) {
            throw new CDSException("Sql statement exeucte error: ", e);
        } catch (FeatureNameNotFoundException e) {
            throw new CDSException("Feature not found: ", e);
        } catch (IllegalArgumentException e) {
            throw new CDSException("Argument not correct: ", e);
        } finally {
            if (ps != null)
                try {
                    if (ps != null) {
                        ps.close();
                    }
                } catch (SQLException e) {
                    throw new CDSException("Sql error when closing sql components: ", e);
                }
        }    
    }
    
    /**
     * Takes the text between the first '.' and the last '_' of the id string, as the other stores
     * do. For example, "x.geo:my_Point_7" gives "geo:my_Point". An id with no '_' throws
     * StringIndexOutOfBoundsException.
     */
    private String getCTSNameStr(CDSId cdsId) {
    	String cdsIdStr = cdsId.toString();
        int start = cdsIdStr.indexOf(".");
        int end = cdsIdStr.lastIndexOf("_");
        String ctsNameStr = cdsIdStr.substring(start+1, end);
        return ctsNameStr;
    }
    
    /**
     * Builds a CDS for cdsId. It finds the CTS through the type manager from the name embedded in
     * the id, selects either the named columns or all columns of that row, and decodes each
     * selected CTS feature by value type. Names in featureNames are checked against the CTS before
     * any SQL runs; "CDSId" is accepted as a column even though it is not a feature, and a null
     * name is rejected with CDSException.
     */
    @Override
    public CDS read(CDSId cdsId, List<String> featureNames, Transaction trx) throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String ctsNameStr = this.getCTSNameStr(cdsId);
        QName cts_name = new QName(ctsNameStr);
        logger.debug(cts_name.toString());
        StringBuilder sql = new StringBuilder();
        CDS cds = new CDSImpl();
        CTS cts;
        // Looked up before the connection is obtained, so an unknown CTS fails without touching
        // the database.
        cts = this.typeManager.getCTSByName(cts_name);
        if (this.conn == null)
        	this.conn = this.mysqlConnFactory.getConnByCTS(ctsNameStr);

        
        cds.setId(cdsId);
        cds.setCTS(cts);

        String ns = ctsNameStr.substring(0, ctsNameStr.indexOf(":"));
        String ctsNameStrWithoutNS = ctsNameStr.substring(ctsNameStr.indexOf(":") + 1, ctsNameStr.length());

        //Select features
        if (featureNames != null &&  !featureNames.isEmpty()) {
            sql.append("select ");
            int i = 1;
            Map<String, FeatureType> ctsFeatures = cts.getFeatures();
            for (String featureName: featureNames) {
                if (!"CDSId".equals(featureName) && (featureName == null || !ctsFeatures.containsKey(featureName))) {
                    throw new CDSException("Feature not found: ", new IllegalArgumentException(String.valueOf(featureName)));
                }
                sql.append(featureName);
                if (i != featureNames.size()) {
                    sql.append(", ");
                }
                i++;
            }
            sql.append(" from ");
        } else {
            sql.append("select * from ");
        }
        sql.append(ctsNameStrWithoutNS);
        sql.append(" where CDSId=");
        sql.append("?");
        logger.debug("sql preparedstatement for read operation: "+sql.toString());
        try {
            ps = this.conn.prepareStatement("use "+ns);
            ps.execute();
            ps.close();
            ps = this.conn.prepareStatement(sql.toString());
            ps.setString(1, cdsId.toString());
            rs = ps.executeQuery();
            boolean foundCDS = false;
            while (rs.next()) {
                // Iterates the CTS features rather than the result columns, so only known features
                // are read. With a feature list, features outside it are skipped, which keeps
                // rs.get* from asking for columns that were not selected.
                for (Map.Entry<String, FeatureType> entry: cts.getFeatures().entrySet()) {
                    String featureName = entry.getKey();
                    FeatureType ft = entry.getValue();
                    if (featureNames != null && !featureNames.contains(featureName)) {
                        continue;
                    }
                    ValueType vt = ft.getValueType();
                    Object value = null;
                    if (vt.getPrimitiveValueType().getName().equals("BLOB")
                            || vt.getPrimitiveValueType().getName().equals("VECTOR")
                            || vt.getPrimitiveValueType().getName().equals("STRING")
                            || vt.getPrimitiveValueType().getName().equals("URI")
                            || vt.getPrimitiveValueType().getName().equals("MATRIX")) { 
                        byte[] valueBytes = rs.getBytes(featureName);
                        // An empty byte array is treated like SQL NULL and leaves the feature
                        // null.
                        if (valueBytes != null && valueBytes.length != 0) {
                            value = vt.fromBytes(valueBytes);
                        }
                    } else if (vt.getPrimitiveValueType().getName().equals("LINK")) {
                        byte[] valueBytes = rs.getBytes(featureName);
                        if (valueBytes != null && valueBytes.length != 0) {
                            value = vt.fromString(Bytes.toString(valueBytes));
                        }
                    } else {
                        String valueString = rs.getString(featureName);
                        if (valueString != null) {
                            value = vt.fromString(valueString);
                        }
                    }
                    // Null values are set too, so the CDS carries every selected feature even when
                    // its column was NULL.
                    cds.setFeature(featureName, value);
                    // Marked only after some feature has been set, so a matching row for which no
                    // CTS feature was selected counts as not found.
                    if (foundCDS == false)
                        foundCDS = true;
                }
            }
            // No row with this id, or none that yielded a feature, gives CDSNotFoundException.
            if (!foundCDS)
                throw new CDSNotFoundException(cdsId);
            return cds;
        } catch (SQLException e) {
            throw new CDSException("Sql statement exeucte error: ", e);
        } catch (FeatureNameNotFoundException e) {
            throw new CDSException("Feature not found: ", e);
        } catch (ArgumentException e) {
            throw new CDSException("Argument illegal: ", e);
        } finally {
            if (ps != null)
                try {
                    if (ps != null)
                        ps.close();
                    if (rs != null)
                        rs.close();
                } catch (SQLException e) {
                    throw new CDSException("Sql error when closing sql components: ", e);
                }
        }
    }

    /**
     * Returns the CDSIds of the CTS table's rows within the start and stop bounds, compared as the
     * HBase store orders its row keys. There is no ORDER BY, so ids come in the server's row order.
     */
    @Override
    public List<CDSId> listCDSbyCTS(CTS cts, CDSId startId, boolean includeStart, CDSId stopId, boolean includeStop, int fetchNum) throws CDSException{
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<CDSId> cdsIdList = new ArrayList<CDSId>();
        String ctsNameStr = cts.getCTSName().toString();
        if (this.conn == null)
        	this.conn = this.mysqlConnFactory.getConnByCTS(ctsNameStr);
                
        try {
            String ns = ctsNameStr.substring(0, ctsNameStr.indexOf(":"));
            String ctsNameStrWithoutNS = ctsNameStr.substring(ctsNameStr.indexOf(":") + 1, ctsNameStr.length());

            StringBuilder sql = new StringBuilder();
            // Selects every id in the table; the range and fetchNum filtering happen client-side
            // in the loop below.
            sql.append("select CDSId from ");
            sql.append(ctsNameStrWithoutNS);

            ps = this.conn.prepareStatement("use "+ns);
            ps.execute();
            ps.close();
            ps = this.conn.prepareStatement(sql.toString());
            rs = ps.executeQuery();
            int count = 0;
            // fetchNum of 0 means no limit
            while (rs.next()) {
                String cdsIdStr = rs.getString("CDSId");
                // The column holds the CDSId text; its UTF-8 bytes go to idGenerator.fromBytes to
                // rebuild the id object.
                CDSId cdsId = idGenerator.fromBytes(Bytes.toBytes(cdsIdStr));
                // The start and stop bounds, ordered as the HBase store orders its row keys.
                if ((startId != null && Bytes.compareTo(cdsId.toBytes(), startId.toBytes()) < (includeStart ? 0 : 1))
                        || (stopId != null && Bytes.compareTo(cdsId.toBytes(), stopId.toBytes()) > (includeStop ? 0 : -1))) {
                    // With includeStart, a row is skipped only when it sorts before startId
                    // (compare < 0); without it, equal rows are skipped as well (compare < 1). The
                    // stop bound works the same way with > 0 or > -1. For example, ids 1..5 with
                    // start 2 exclusive and stop 4 inclusive keep 3 and 4.
                    continue;
                }
                cdsIdList.add(cdsId);
                count++;
                // Counts only ids that passed the bounds. A negative fetchNum stops after the
                // first kept id, since a count of 1 already exceeds it.
                if (fetchNum != 0 && count >= fetchNum) {
                    break;
                }
            }
        } catch (SQLException e) {
            throw new CDSException("Sql statement exeucte error: ", e);
        } finally {
            if (ps != null)
                try {
                    if (ps != null)
                        ps.close();
                    if (rs != null)
                        rs.close();
                } catch (SQLException e) {
                    throw new CDSException("Sql error when closing sql components: ", e);
                }
        }
        return cdsIdList;
    }


    /**
     * Removes the whole row whose CDSId matches, whatever featureNames holds, and finds the
     * database and table from the CTS name embedded in the id. No error is raised when no row
     * matches.
     */
    @Override
    public void delete(CDSId cdsId, List<String> featureNames, Transaction trx) throws CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException {
        PreparedStatement ps = null;
        String ctsNameStr = this.getCTSNameStr(cdsId);
        if (this.conn == null)
        	this.conn = this.mysqlConnFactory.getConnByCTS(ctsNameStr);
        try {
            String ns = ctsNameStr.substring(0, ctsNameStr.indexOf(":"));
            String ctsNameStrWithoutNS = ctsNameStr.substring(ctsNameStr.indexOf(":") + 1, ctsNameStr.length());
            
            StringBuilder sql = new StringBuilder();
            sql.append("delete from ");
            sql.append(ctsNameStrWithoutNS);
            sql.append(" where CDSId=");
            sql.append("?");
            ps = this.conn.prepareStatement("use "+ns);
            ps.execute();
            ps.close();
            ps = this.conn.prepareStatement(sql.toString());
            ps.setString(1, cdsId.toString());
            ps.execute();
        } catch (SQLException e) {
            throw new CDSException("Sql statement exeucte error: ", e);
        } finally {
            if (ps != null)
                try {
                    if (ps != null) {
                        ps.close();
                    }
                }
                catch (SQLException e) {
                    throw new CDSException("Sql error when closing statement: ", e);
                }
        }
    }

    @Override
    public void setIdGenerator(IdGenerator idGenerator) {
        
    }

    @Override
    public void setLockManager(LockManager lockManager) {
        
    }

    @Override
    public Map<String, List<CDSId>> getRegionCDS(CTS cts)
            throws CDSException {
        return null;
    }

    @Override
    public Map<String, List<byte[][]>> getRegionStartEndKeys()
            throws CDSException {
        return null;
    }

    @Override
    public UDMSResultScanner getRegionCDSbyCTS(QName cts_name,
            byte[] startKey, byte[] endKey, String batchTaskVersion)
            throws IOException {
        return null;
    }

    @Override
    public boolean updateHistory(CDSId cdsId, TaskHistory th)
            throws CDSTaskLockedException, CDSException {
        return false;
    }

    @Override
    public boolean endCollectionCounter(String counterId) {
        return false;
    }

    @Override
    public CDS fastRead(CDSId cdsId, List<String> featureNames,
            Transaction trx) throws CDSNotFoundException, CDSLockedException,
            NameSpaceNotFoundException, CTSNotFoundException, TypeException,
            CDSException, IllegalFeatureValueException {
        return null;
    }

    @Override
    public void deleteFeaturesOnCTS(CTS cts, List<String> featureNames,
            Transaction trx) {
        
    }

    @Override
    public List<CDSId> fetchCDSByCTS(CTS cts, int start, boolean includeStart,
            int limit) throws CDSException {
        return null;
    }

    @Override
    public List<CDS> read(List<CDSId> cdsIds, List<String> featureNames,
            Transaction trx, boolean fastRead)
            throws NameSpaceNotFoundException, CTSNotFoundException,
            CDSException, CDSNotFoundException, CDSLockedException,
            TypeException, IllegalFeatureValueException {
    	// Reads each id in turn through the single-id read, so the results keep the input order.
    	// The first id that fails throws, and the results gathered so far are dropped.
    	List<CDS> cdsList = new ArrayList<CDS>();
    	for(CDSId cdsId : cdsIds)
    		cdsList.add(this.read(cdsId, featureNames, trx));
        return cdsList;
    }
}
