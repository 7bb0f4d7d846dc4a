/*
 * Stores CDS records as rows of an HBase table keyed by the CDS id string. Each row holds feature
 * values in the DATA family, the CTS name in SYSTEM, back-links from linking records in DELINK,
 * job status markers in WAL and serialized task histories in HISTORY. create and update pass
 * through calculateCDSChanges, which diffs the new CDS against the stored one, writes linked
 * records and blob content, runs the transaction or lock check and fills one Put; the caller then
 * reserves blobs, writes the Put, hands blob references to the BlobManager and submits any job.
 * Reads rebuild a CDS from a row, taking its CTS from the name inside the id, decrypting listed
 * features and attaching blob access. XML blobs can be mirrored into one XML:DB document through
 * XUpdate, and scans over a CTS's key range serve listing, counting, region grouping and bulk
 * feature deletion; setIdGenerator and setLockManager must be called before calls that build or
 * parse ids or check locks.
 */
package udms.core.store.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.ColumnPrefixFilter;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.filter.ValueFilter;
import org.apache.hadoop.hbase.filter.WritableByteArrayComparable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XUpdateQueryService;

import udms.core.log.impl.Lock;
import udms.core.log.impl.LockManager;
import udms.core.log.impl.OperationType;
import udms.core.log.impl.Transaction;
import udms.core.process.taskproducer.api.CdsJob;
import udms.core.process.taskproducer.api.TaskHistory;
import udms.core.process.taskproducer.impl.FeatureStatus;
import udms.core.process.taskproducer.impl.JobProducer;
import udms.core.process.taskproducer.impl.TaskOperation;
import udms.core.repository.api.Blob;
import udms.core.repository.api.BlobAccess;
import udms.core.repository.api.BlobManager;
import udms.core.repository.api.BlobReference;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.HierarchyPath;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.MultiValue;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.ValueType;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.CDSEvent;
import udms.core.repository.impl.CDSImpl;
import udms.core.repository.impl.CTSImpl;
import udms.core.repository.impl.FeatureTypeImpl;
import udms.core.repository.impl.primitivevaluetype.BlobValueType;
import udms.core.repository.impl.primitivevaluetype.LinkValueType;
import udms.core.security.encryption.EncryptUtils;
import udms.core.security.encryption.exception.DecryptException;
import udms.core.security.encryption.exception.EncryptException;
import udms.core.store.api.StoreAccess;
import udms.core.store.api.UDMSResultScanner;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.BlobNotFoundException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.CDSTaskLockedException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.store.exception.NullPrimaryKeyException;
import udms.core.utils.ContainsValueComparator;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.LocalHTable;
import udms.core.utils.ObjectUtils;
import udms.core.utils.UDMSConstants;

/**
 * Implements StoreAccess on one HBase table. Instances are not independent: cds_table is static,
 * and each construction's setup reassigns it.
 */
public class HBaseStoreAccess implements StoreAccess
{
    private Logger log = Logger.getLogger(this.getClass());
    
    private static String table_name = HBaseTableFactory.UDMS_Table.CDS_TABLE.name;
    private static String DATA_COLUMN_FAMILY = HBaseTableFactory.CDS_Cf.DATA.name;
    private static String SYSTEM_COLUMN_FAMILY = HBaseTableFactory.CDS_Cf.SYSTEM.name;
    private static String LOCK_COLUMN_FAMILY = HBaseTableFactory.CDS_Cf.LOCK.name;
    private static String CTS_NAME_COLUMN = HBaseTableFactory.CDS_Col.CTS_NAME.name;
    
    /**
     * Byte forms of the family and column names, computed once so that Gets, Puts and filters do
     * not convert them on every call.
     */
    private static byte[] DATA_COLUMN_FAMILY_BYTES = Bytes.toBytes(DATA_COLUMN_FAMILY);
    private static byte[] SYSTEM_COLUMN_FAMILY_BYTES = Bytes.toBytes(SYSTEM_COLUMN_FAMILY);
    private static byte[] LOCK_COLUMN_FAMILY_BYTES = Bytes.toBytes(LOCK_COLUMN_FAMILY);
    private static byte[] CTS_NAME_COLUMN_BYTES = Bytes.toBytes(CTS_NAME_COLUMN);
    
    /**
     * Column in the HISTORY family that holds the batch task version; update writes it when given
     * a version, and getRegionCDSbyCTS filters on it.
     */
    public static byte[] BATCH_TASK_VERSION_COLUMN_BYTES = Bytes.toBytes("BatchTaskVersion");
    
    /**
     * Static, so it is shared by every instance and replaced whenever any instance runs setup.
     */
    private static LocalHTable cds_table;
    private TypeManager typeManager;
    private BlobManager blobManager;
    private JobProducer jobProducer;
    private LockManager lockManager;
    
    private HBaseTableFactory tableFactory;
    
    /**
     * Set after construction through setIdGenerator. It creates ids for new records and turns row
     * keys and DELINK column names back into CDSIds.
     */
    private IdGenerator idGenerator;
    
    /**
     * Chunk size, in bytes, used when copying a new blob's input stream into the blob store.
     */
    private int BUFFER_SIZE = 4096;
    
    /**
     * Null disables the XML:DB mirror. setup, deleteFeature and the blob branch of
     * calculateUpdateFeatures all test it before touching col or xuqs.
     */
    private String xmldbURI;
    
    /**
     * Assigned only in setup when the XML:DB mirror is enabled, and null otherwise.
     */
    private Collection col = null;
    private XUpdateQueryService xuqs = null;
    
    /**
     * Local host address, resolved in setup. It is passed to the job producer and is the prefix of
     * the WAL status that updateHistory writes.
     */
    private String ip;
    
    /**
     * Builds a store without the XML:DB mirror. Fields are assigned before setup because setup
     * reads tableFactory and xmldbURI.
     */
    public HBaseStoreAccess(TypeManager typeManager, BlobManager blobManager, JobProducer jobProducer, HBaseTableFactory tableFactory) 
    throws MasterNotRunningException, ZooKeeperConnectionException, IOException,
        ClassNotFoundException, InstantiationException, IllegalAccessException, XMLDBException
    {
        this.typeManager = typeManager;
        this.blobManager = blobManager;
        this.jobProducer = jobProducer;
        this.tableFactory = tableFactory;
        this.xmldbURI = null;
        
        setup();
    }
    
    /**
     * Same as the four-argument constructor, but xmldbURI is kept only when enableXmlDB is true,
     * so a URI passed with the flag off still leaves the mirror disabled.
     */
    public HBaseStoreAccess(TypeManager typeManager, BlobManager blobManager, JobProducer jobProducer, HBaseTableFactory tableFactory, boolean enableXmlDB, String xmldbURI) 
        throws MasterNotRunningException, ZooKeeperConnectionException, IOException,
            ClassNotFoundException, InstantiationException, IllegalAccessException, XMLDBException
        {
            this.typeManager = typeManager;
            this.blobManager = blobManager;
            this.jobProducer = jobProducer;
            this.tableFactory = tableFactory;
            if (enableXmlDB)
            {
                this.xmldbURI = xmldbURI;
            }else
            {
                this.xmldbURI = null;
            }
            setup();
        }
    
    /**
     * Must be set before creating CDSs without ids, before batch reads, before reading DELINK
     * cells and before any of the CTS scans, since all of these build or parse ids with it.
     */
    @Override
    public void setIdGenerator(IdGenerator idGenerator)
    {
        this.idGenerator = idGenerator;
    }
    
    /**
     * Reads without a transaction, delete, and updates without a transaction ask this manager for
     * a lock on the row, so it must be set before those calls.
     */
    @Override
    public void setLockManager(LockManager lockManager)
    {
        this.lockManager = lockManager;
    }

    /**
     * Opens the CDS table, prepares the XML:DB mirror when a URI is configured, and records the
     * local address. It can be called again, which replaces the shared table handle.
     */
    public void setup() throws MasterNotRunningException, ZooKeeperConnectionException, IOException,
        ClassNotFoundException, InstantiationException, IllegalAccessException, XMLDBException
    {
        // Assigns the static table, so every instance uses the handle from the latest setup.
        cds_table = (LocalHTable)tableFactory.getTable(HBaseTableFactory.UDMS_Table.CDS_TABLE);
        String driver = "org.exist.xmldb.DatabaseImpl";
        
        if (this.xmldbURI != null)
        {
            // Registers the eXist driver with create-database set, then opens or creates the
            // "udms" collection, its XmlBlob.xml document and its XUpdate service.
            Class cl = Class.forName(driver);
            // newInstance uses the no-argument constructor. Its failures surface as the
            // InstantiationException or IllegalAccessException declared on the constructors.
            Database database = (Database) cl.newInstance();
            database.setProperty("create-database", "true");
            DatabaseManager.registerDatabase(database);
            
            // Resolves to xmldbURI followed by udms; getOrCreateCollection creates any missing
            // path segment.
            col = getOrCreateCollection("udms");
            
            // storeXmlBlob and deleteXmlBlob update this document, so it must exist first
            if (col.getResource("XmlBlob.xml") == null)
            {
                Resource xmlBlobDocument = col.createResource("XmlBlob.xml", XMLResource.RESOURCE_TYPE);
                xmlBlobDocument.setContent("<XmlBlob/>");
                col.storeResource(xmlBlobDocument);
            }
            
            // Bound to the udms collection, so every XUpdate statement issued later targets
            // XmlBlob.xml inside it.
            xuqs = (XUpdateQueryService) col.getService("XUpdateQueryService", "1.0");
        }
        
        // Resolved once per setup. A failed host lookup propagates from the constructor as
        // UnknownHostException, which is an IOException.
        ip = InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * Replaces only the type manager. The table, blob manager and XML:DB state set at construction
     * stay as they are.
     */
    @Override
    public void initialize(TypeManager typeManager)
    {
        this.typeManager = typeManager;
    }
    
    public JobProducer getJobProducer()
    {
        return this.jobProducer;
    }
    
    /**
     * Writes a new CDS row and returns the same CDS object with its id filled in. The steps run in
     * a fixed order: the id is settled first because linked records and blob references need it;
     * changes are computed against an empty CDS; blobs are reserved before the row is written;
     * blob bookkeeping and job submission happen only after the put has succeeded.
     */
    @Override
    public CDS create(CDS cds, boolean triggerTask, Transaction trx, String counterId) 
        throws InvalidCDSException, NameSpaceNotFoundException, CTSNotFoundException, FeatureTypeNotFoundException,
            TypeException, CDSException, IllegalFeatureValueException, CDSLockedException
    {
        long ts1 = System.currentTimeMillis();
        CDSId newId;
        CTS cts = cds.getCTS();
        // generate new CDSId for cds if it has not been set yet
        newId = cds.getId();
        // An id already set on the CDS is used unchanged as the row key.
        if (newId == null)
        {
            List<String> primaryFeatureNames = cts.getPrimaryKey();
            // Without a primary key the id comes from a random UUID, so two creates with equal
            // content give two rows.
            if ((primaryFeatureNames == null) || primaryFeatureNames.isEmpty())
            {
            	UUID uuid = UUID.randomUUID();
                newId = idGenerator.newCDSId(cts, uuid.toString());
            }else
            {
                // Primary values are collected in primary-key order. For a key [name, age] with
                // values "bob" and 7 the list is ["bob", "7"]. Values that are neither String nor
                // Integer add nothing to the list.
                List<String> primaryValues = new ArrayList<String>();
                Object featureValue = null;
                for (int i = 0; i < primaryFeatureNames.size(); i++)
                {
                    String primaryFeatureName = primaryFeatureNames.get(i);
                    try
                    {
                        featureValue = cds.getFeature(primaryFeatureName);
                    } catch (FeatureNameNotFoundException e)
                    {
                        throw new CDSException ("feature" + primaryFeatureName + " not found, ", e);
                    } catch (IllegalArgumentException e)
                    {
                        throw new CDSException ("the value of feature " + primaryFeatureName + " is illegal, ", e);
                    }
                    // A null primary feature is rejected. The CDSException carries a
                    // NullPrimaryKeyException as its cause, so callers can tell this case from
                    // other CDSExceptions.
                    if (featureValue == null)
                    {
                        String exceptionMessage = "the feature " + primaryFeatureName + " is null, but it is defined as primaryKey for CTS " + cts.getCTSName().toString(); 
                        throw new CDSException(exceptionMessage,new NullPrimaryKeyException(exceptionMessage));
                    }
                    
                    if (featureValue instanceof String)
                    {
                        primaryValues.add((String)featureValue);
                    }
                    else if (featureValue instanceof Integer)
                    {
                        primaryValues.add(String.valueOf((Integer)featureValue));
                    }
                }
                newId = idGenerator.newCDSId(cts, primaryValues);
            }
            cds.setId(newId);
        }
        
        // create new row for the new CDS
        Put put = new Put(Bytes.toBytes(cds.getId().toString()));
        
        // Diffing against an empty CDS of the same CTS makes every non-null feature count as
        // changed and be written. A feature set to null equals the empty original and gets no
        // column.
        CDS dummyOriginalCDS = new CDSImpl();
        CDSEvent cdsEvent = new CDSEvent();
        CdsJob cdsJob = null;
        cdsEvent.setType(CDSEvent.Type.CREATE);
        
        Set<BlobReference> referencedBlobs = new HashSet<BlobReference>();
        Set<BlobReference> unReferencedBlobs = new HashSet<BlobReference>();
        
        // Every feature of the new CDS starts as INVALID in this map, which is handed on to
        // calculateCDSChanges.
        Map<String,FeatureStatus> featureStatus = new HashMap<String,FeatureStatus>();
        for (String featureName : cds.getFeatures().keySet())
        {
            featureStatus.put(featureName.toString(), FeatureStatus.INVALID);
        }
        
        dummyOriginalCDS.setCTS(cds.getCTS());
        
        try
        {
            // Besides filling the Put, this call already writes linked CDSs and DELINK cells,
            // copies blob content and runs the transaction check, all before this row is put.
            calculateCDSChanges(cds, dummyOriginalCDS, triggerTask, trx, put, cdsEvent, featureStatus, referencedBlobs, unReferencedBlobs, false);
            
            // A create never reports a CTS change on its event, whatever calculateCDSChanges set.
            cdsEvent.setCTSChanged(false);
            // A null id makes filterReferencedBlobs return the failed reservations unchanged, so
            // any blob that cannot be reserved makes the create fail with InvalidCDSException.
            reserveBlobs(null, referencedBlobs);
            
            // For each task definition the job declares, a WAL cell named after the definition
            // receives the job timestamp as a decimal string. updateHistory and checkWAL later
            // test such cells with checkAndPut.
            if (triggerTask)
            {
                long timeStamp = System.currentTimeMillis();
                String ts = String.valueOf(timeStamp);
                if (jobProducer != null)
                    cdsJob = jobProducer.createAutoJob(cds, TaskOperation.CREATE, timeStamp, ip);
                if(cdsJob != null){
                    List<String> definitions = cdsJob.checkDefinitions();
                    for(String definition: definitions){
                        put.add(Bytes.toBytes(HBaseTableFactory.CDS_Cf.WAL.name), Bytes.toBytes(definition),
                            Bytes.toBytes(ts));
                    }
                }
            }
            
            // DELINK cells come from the CDS's own back-link map, which calculateUpdateFeatures
            // fills when this record is created as the target of a link. Each column is the link
            // name, a plus sign and the linking id, for example Order_customer+<order id>.
            for(Map.Entry<String, List<CDSId>> entry: cds.getdeLinkMap().entrySet())
            {
                String deLinkName = entry.getKey();
                String columnName="";
                for(CDSId linkCDSId: entry.getValue()){
                    columnName = deLinkName + "+" + linkCDSId.toString();
                    put.add(Bytes.toBytes(HBaseTableFactory.CDS_Cf.DELINK.name), Bytes.toBytes(columnName),Bytes.toBytes("true"));
                }
            }
            
            long start = System.currentTimeMillis();
            // The only write of this row. An exception before this point leaves the row absent,
            // but linked records and DELINK cells written during the diff remain in the table.
            cds_table.put(put);
            long end = System.currentTimeMillis();
            
            log.debug("put cds into hbase, cdsId: " + cds.getId().toString() + " using time: (hbaseTime, prepareTime) " + (end-start) + " " + (start-ts1));
            
        } catch (IOException e)
        {
            throw new CDSException ("Exception occurred while creating cds <" + cds.getId().toString() + "> on HBaseTable", e);
        } catch (BlobException e)
        {
            throw new CDSException ("Exception occurred while creating cds <" + cds.getId().toString() + "> on HBaseTable", e);
        } catch (CDSNotFoundException e)
        {
            throw new CDSException ("Exception occurred while creating cds <" + cds.getId().toString() + "> on HBaseTable", e);
        } catch (CDSTaskLockedException e)
        {
            throw new CDSException ("Exception occurred while creating cds <" + cds.getId().toString() + "> on HBaseTable", e);
        }
        
        long handleBegin = System.currentTimeMillis();
        // Runs only after the put has succeeded. The references already carry this CDS's id,
        // stamped in calculateChangedFeatures.
        blobManager.handleBlobReferences(cds.getId(), referencedBlobs, unReferencedBlobs);
        long handleEnd = System.currentTimeMillis();
        
        long taskBegin = System.currentTimeMillis();
        // The job is submitted only once the row and its WAL cells are stored.
        if(triggerTask && cdsJob != null)
        {
            jobProducer.submitJob(cdsJob);
            log.debug("triggering task with cds: " + cds.getId().toString() + " when creating cds.");
        }
        
        long end = System.currentTimeMillis();
        log.debug("finish creatinge, cdsId: " + cds.getId().toString() + " using time: (createTime, handleBlobTime, triggerTaskTime) " + (end-ts1) + " " + (handleEnd-handleBegin) + " " + (end-taskBegin));
        return cds;
    }
    
    private String getXUpdateDeleteStmt(CDSId cdsId)
    {
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append("<xu:modifications version='1.0' xmlns:xu='http://www.xmldb.org/xupdate'>");
        sbuilder.append("<xu:remove select='/XmlBlob/CDSId[@id=\"" + cdsId.toString() + "\"]'>");
        sbuilder.append("</xu:remove></xu:modifications>");
        return sbuilder.toString();
    }
    
    /**
     * Uses xuqs, which setup creates only when an XML:DB URI is configured; callers test xmldbURI
     * before calling.
     */
    private void deleteXmlBlob(CDSId cdsId) throws XMLDBException
    {
        xuqs.updateResource("XmlBlob.xml", getXUpdateDeleteStmt(cdsId));
    }
    
    /**
     * Undoes the side effects of one stored feature: records its encoded old value for the
     * transaction log, deletes its blob and XML mirror entry, and removes the DELINK cells it
     * placed on linked records. It does not touch this CDS's own row; the caller removes the
     * column.
     */
    private void deleteFeature(CDS cds, String name, Object value, Transaction trx, Map<byte[],byte[]> originalValueMap) 
            throws NameSpaceNotFoundException, FeatureTypeNotFoundException, CDSException{
        // get the feature type of this feature
        QName featureTypeName = cds.getCTS().getFeatures().get(name).getFeatureTypeName();
        FeatureTypeImpl featureType = (FeatureTypeImpl)typeManager.getFeatureTypeByName(featureTypeName);
        
        // With a transaction, the old value is encoded the same way as on write, so a linked CDS
        // is stored as its id. A null value is recorded as a null entry.
        if(trx != null)
        {
            byte[] featureNameAsBytes = Bytes.toBytes(name.toString());
            if (value != null)
            {
                byte[] encodedOriginalFeatureValue = encodeFeatureValue(featureType, value);
                originalValueMap.put(featureNameAsBytes, encodedOriginalFeatureValue);
            }else
            {
                originalValueMap.put(featureNameAsBytes, null);
            }
            
        }
        
        // A blob store failure aborts with CDSException. An XML:DB failure is only logged, but it
        // leaves the try before the blob store delete is reached.
        if (featureType.getValueType().getPrimitiveValueType() instanceof BlobValueType)
        {
            Blob blob = (Blob)value;
            try
            {
                if (blob.getMediaType().equals("xml") && this.xmldbURI != null)
                {
                    deleteXmlBlob(cds.getId());
                }
                blobManager.delete(blob.getValue());
            } catch (BlobException e)
            {
                log.warn(e.getMessage());
                throw new CDSException("Error occur when deleting blob", e);
            } catch (XMLDBException e)
            {
                log.warn(e.getMessage());
            }
        }
        //delete delink
        if (featureType.getValueType().getPrimitiveValueType() instanceof LinkValueType && value != null)
        {           
            if(featureType.getValueType().isHierarchical()){
                HierarchyPath linkedCDSIds = (HierarchyPath)value;
                for(int i=0;i<linkedCDSIds.length();i++){
                    CDSId linkedCDSId = (CDSId) linkedCDSIds.get(i);
                    delDelink ( linkedCDSId, cds.getId(),cds.getCTS().getCTSName(), name);
                }
                return;
            }
            else if(featureType.getValueType().isMultiValue()){
                MultiValue linkedCDSIds = (MultiValue)value;
                for(int i=0;i<linkedCDSIds.length();i++){
                    CDSId linkedCDSId = (CDSId) linkedCDSIds.get(i);
                    delDelink ( linkedCDSId, cds.getId(),cds.getCTS().getCTSName(), name);
                }
                return;
            }
            CDSId linkedCDSId = (CDSId) value;
            if(linkedCDSId != null){
                delDelink ( linkedCDSId, cds.getId(),cds.getCTS().getCTSName(), name);
            }
        }
    }

    /**
     * Removes the listed features, or the whole row when featureNames is null. The stored CDS is
     * read first through the locking read, so a missing row throws CDSNotFoundException and a lock
     * held in the lock manager throws CDSLockedException. Each affected feature's blob and link
     * side effects are then undone, before the transaction or lock check and before the row
     * delete.
     */
    @Override
    public void delete(CDSId cdsId, List<String> featureNames, Transaction trx)
        throws CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException
    {
        Delete delete = new Delete(Bytes.toBytes(cdsId.toString()));
        CdsJob cdsJob = null;
        try
        {
            CDS cds = read(cdsId, null, null);
            Map<String, Object> features = cds.getFeatures();
            Map<byte[],byte[]> originalValueMap = new HashMap<byte[],byte[]>();
            for (Map.Entry<String, Object> feature : features.entrySet())
            {
                String name = feature.getKey();
                Object value = feature.getValue();
                //if a list of feature names is given, the specified features are to be deleted
                if ((featureNames != null) && featureNames.contains(name))
                {
                    deleteFeature(cds, name, value, trx, originalValueMap);
                    delete.deleteColumns(DATA_COLUMN_FAMILY_BYTES, Bytes.toBytes(name));
                    continue;
                }
                else if (featureNames == null)
                //if the specified list of features is 'null', all features are to be deleted
                {
                    deleteFeature(cds, name, value, trx, originalValueMap);
                }                
            }
            
            // The transaction log receives the old values of the removed features, and a false
            // answer counts as a lock. Without a transaction the lock manager is asked. Either way
            // the blob and link side effects above have already run.
            if (trx != null)
            {
                if (!trx.writeAheadLog(OperationType.DELETE, delete.getRow(),originalValueMap))
                {
                    throw new CDSLockedException(cds.getId());
                }
            }else
            {
                Lock lock = lockManager.getLock(delete.getRow());
                if (lock != null)
                {
                    throw new CDSLockedException(cds.getId());
                }
            }
            
            // None of the named features is stored: a Delete without columns would remove the
            // whole row, so nothing is deleted and no job is sent.
            if (featureNames != null && delete.getFamilyMap().isEmpty())
            {
                return;
            }
            
            // The job is built from the CDS as it was read before the deletion, and is submitted
            // only after the delete succeeds.
            long timeStamp = System.currentTimeMillis();
            if (jobProducer != null)
                cdsJob = jobProducer.createAutoJob(cds, TaskOperation.DELETE, timeStamp, ip);
            
            cds_table.delete(delete);
            
            if(cdsJob != null){
                jobProducer.submitJob(cdsJob);
            }
                
        } catch (IOException e)
        {
            throw new CDSException("Error occured while deleting cds: " + cdsId.toString(), e);
        }catch (NameSpaceNotFoundException e)
        {
            throw new CDSException("NameSpace not found",e);
        } catch (CTSNotFoundException e)
        {
            throw new CDSException("CTS not found",e);
        } catch (TypeException e)
        {
            throw new CDSException("Type not found",e);
        }catch (FeatureTypeNotFoundException e)
        {
            throw new CDSException("FeatureTypeType not found",e);
        }
    }
    
    /**
     * For UDMS.Shop.Item_42 the first '.' comes after UDMS and the last '_' comes before 42,
     * giving Shop.Item. A CTS name may contain underscores, because only the last one counts.
     */
    private String getCTSNameStr(CDSId cdsId){
        // the CTS name lies between the first '.' and the last '_' of the id
        String cdsIdStr = cdsId.toString();
        int start = cdsIdStr.indexOf(".");
        int end = cdsIdStr.lastIndexOf("_");
        return cdsIdStr.substring(start+1, end);
    }
    
    /**
     * Returns the deserialized TaskHistory objects from one row's HISTORY family. When definition
     * is given, only columns whose name starts with it are read; columns are named
     * definition@identifier by checkWAL and updateHistory.
     */
    public List<TaskHistory> readHistory(CDSId cdsId,String definition) throws CDSException {
        List<TaskHistory> taskHistorys =  new ArrayList<TaskHistory>();
        Get get = new Get(Bytes.toBytes(cdsId.toString()));
        Result result = null;
        get.addFamily(HBaseTableFactory.CDS_Cf.HISTORY.bytes);
        if(definition != null)
            get.setFilter(new ColumnPrefixFilter(Bytes.toBytes(definition)));
        try {
            result = cds_table.get(get);
        } catch (IOException e) {
            e.printStackTrace();
            throw new CDSException("Error reading cds row for cdsId: " + cdsId.toString());
        }
        // Cells come back sorted by column name, so the list is ordered by definition and then
        // identifier, compared as strings.
        NavigableMap<byte[],byte[]> historys = result.getNoVersionMap().get(Bytes.toBytes(HBaseTableFactory.CDS_Cf.HISTORY.name));
        if(historys != null){
            for (Map.Entry<byte[], byte[]> history : historys.entrySet())
            {
                String definitionKey = Bytes.toString(history.getKey());
				TaskHistory taskStatus = (TaskHistory) ObjectUtils.byteToObject(history.getValue());
                taskHistorys.add(taskStatus);
            }
            return taskHistorys;
        }
        return taskHistorys;
        
    }
    
    /**
     * Reads a CDS like read does, and also returns its HISTORY cells keyed by column name
     * (definition@identifier). Only a given transaction is consulted for locking; without one the
     * lock manager is not asked.
     */
    public Pair<CDS,Map<String,TaskHistory>> readCDSwithHistory(CDSId cdsId, List<String> featureNames, Transaction trx)
            throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException,
            CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException
    {
	CDS cds = new CDSImpl();
	CTS cts = new CTSImpl();
        QName cts_name = new QName();
        String cdsidStr = cdsId.toString();
        Map<String,TaskHistory> taskHistorys = new HashMap<String,TaskHistory>();
        Get get = new Get(Bytes.toBytes(cdsId.toString()));
        if (trx != null)
        {
            if (!trx.writeAheadLog(OperationType.READ, get.getRow(), null))
            {
                throw new CDSLockedException(cdsId);
            }
        }
        // get the families
        get.addFamily(Bytes.toBytes(HBaseTableFactory.CDS_Cf.DELINK.name));
        get.addColumn(SYSTEM_COLUMN_FAMILY_BYTES, CTS_NAME_COLUMN_BYTES);
        get.addFamily(Bytes.toBytes(HBaseTableFactory.CDS_Cf.HISTORY.name));
        if (featureNames != null)
        {
            for (String featureName : featureNames)
            {
                get.addColumn(DATA_COLUMN_FAMILY_BYTES, Bytes.toBytes(featureName.toString()));
            }
        }else
        {
            get.addFamily(DATA_COLUMN_FAMILY_BYTES);
        }
        Result result;
        try
        {
            result = cds_table.get(get);
        } catch (IOException e)
        {
            e.printStackTrace();
            throw new CDSException("Error reading cds row for cdsId: " + cdsId.toString());
        }
        cds.setId(cdsId);
        // An empty result means none of the requested cells exists. A row whose cells all lie
        // outside DATA passes this check but fails the next one.
        if (result.isEmpty())
        {
            throw new CDSNotFoundException(cdsId);
        }
        // The CTS is found from the name inside the id, for example Shop for UDMS.Shop_42, and
        // must be known to the TypeManager.
        cts_name.fromString(getCTSNameStr(cdsId));
        cts = typeManager.getCTSByName(cts_name);
        cds.setCTS(cts);
        
        NavigableMap<byte[],byte[]> features = result.getNoVersionMap().get(DATA_COLUMN_FAMILY_BYTES);
        if (features == null)
        {
            throw new CDSNotFoundException(cdsId);
        }
        for (Map.Entry<byte[], byte[]> feature : features.entrySet())
        {
            FeatureType featureType;
            ValueType valueType;
            String name = Bytes.toString(feature.getKey());
            try
            {
                featureType = cts.getFeatureTypeByName(name);
                valueType = featureType.getValueType();
                byte[] featureValueBytes = feature.getValue();
                // Encrypted features are decrypted with the CTS name as the key before decoding,
                // matching the encryption done in calculateUpdateFeatures.
                if (cts.getEncrypt().contains(name))
                {
                    featureValueBytes = EncryptUtils.decryptAES(featureValueBytes, cts.getCTSName().toString());
                }
                Object value = valueType.fromBytes(featureValueBytes);
                cds.setFeature(name, value);
                // Blob values receive a BlobAccess bound to this CDS and feature, then are set on
                // the CDS again.
                if (valueType.getPrimitiveValueType().getName() == "BLOB")
                {
                    BlobAccess blobAccess = blobManager.getBlobAccess(cds, name, 0, 0, featureType);
                    ((Blob) value).setBlobAccess(blobAccess);
                    cds.setFeature(name, value);
                }
            } catch (FeatureNameNotFoundException e)
            {
                throw new CDSException("Error reading cds because of feature " +
                		name + " not found.");
            } catch (DecryptException e)
            {
                throw new CDSException("Error decrypting feature " + name, e);
            } catch (BlobException e)
            {
                throw new CDSException("Error reading cds because of feature " +
                        name + ", it is a Blob");
            } catch (BlobNotFoundException e)
            {
                throw new CDSException("Error reading cds because of feature " +
                        name + " not found, it is a Blob");
            }
            
        }
        //extract history
        NavigableMap<byte[],byte[]> historys = result.getNoVersionMap().get(Bytes.toBytes(HBaseTableFactory.CDS_Cf.HISTORY.name));
        if(historys != null){
            for (Map.Entry<byte[], byte[]> history : historys.entrySet())
            {
                String taskIdentifier = Bytes.toString(history.getKey());
				TaskHistory taskStatus = (TaskHistory) ObjectUtils.byteToObject(history.getValue());
				taskHistorys.put(taskIdentifier, taskStatus);
            }
        }
        // DELINK cells become the CDS's back-link map. An empty map leaves the CDS's own map as it
        // was.
        Map<String, List<CDSId>> delinks = getDelinks(result);
        if(!delinks.isEmpty())
            cds.setdeLinkMap(delinks);
        return new Pair<CDS,Map<String,TaskHistory>>(cds,taskHistorys);
        }
    
    /**
     * Same as readCDSwithHistory, but returns the WAL cells instead: each task definition mapped
     * to its status text. That text is either the job timestamp written by create or the
     * address-plus-outcome value written by updateHistory.
     */
    public Pair<CDS,Map<String,String>> readCDSwithWal(CDSId cdsId, List<String> featureNames, Transaction trx)
                throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException,
                CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException
    {
    CDS cds = new CDSImpl();
    CTS cts = new CTSImpl();
        QName cts_name = new QName();
        Map<String,String> walMap = new HashMap<String,String>();
        String cdsidStr = cdsId.toString();
        Get get = new Get(Bytes.toBytes(cdsId.toString()));
        if (trx != null)
        {
            if (!trx.writeAheadLog(OperationType.READ, get.getRow(), null))
            {
                throw new CDSLockedException(cdsId);
            }
        }
        // get the families
        get.addFamily(Bytes.toBytes(HBaseTableFactory.CDS_Cf.DELINK.name));
        get.addFamily(Bytes.toBytes(HBaseTableFactory.CDS_Cf.WAL.name));
        get.addColumn(SYSTEM_COLUMN_FAMILY_BYTES, CTS_NAME_COLUMN_BYTES);
        if (featureNames != null)
        {
            for (String featureName : featureNames)
            {
                get.addColumn(DATA_COLUMN_FAMILY_BYTES, Bytes.toBytes(featureName.toString()));
            }
        }else
        {
            get.addFamily(DATA_COLUMN_FAMILY_BYTES);
        }
        Result result;
        try
        {
            result = cds_table.get(get);
        } catch (IOException e)
        {
            e.printStackTrace();
            throw new CDSException("Error reading cds row for cdsId: " + cdsId.toString());
        }
        cds.setId(cdsId);
        if (result.isEmpty())
        {
            throw new CDSNotFoundException(cdsId);
        }
        cts_name.fromString(getCTSNameStr(cdsId));
        cts = typeManager.getCTSByName(cts_name);
        cds.setCTS(cts);
        
        NavigableMap<byte[],byte[]> features = result.getNoVersionMap().get(DATA_COLUMN_FAMILY_BYTES);
        if (features == null)
        {
            throw new CDSNotFoundException(cdsId);
        }
        for (Map.Entry<byte[], byte[]> feature : features.entrySet())
        {
            FeatureType featureType;
            ValueType valueType;
            String name = Bytes.toString(feature.getKey());
            try
            {
                featureType = cts.getFeatureTypeByName(name);
                valueType = featureType.getValueType();
                byte[] featureValueBytes = feature.getValue();
                if (cts.getEncrypt().contains(name))
                {
                    featureValueBytes = EncryptUtils.decryptAES(featureValueBytes, cts.getCTSName().toString());
                }
                Object value = valueType.fromBytes(featureValueBytes);
                cds.setFeature(name, value);
                if (valueType.getPrimitiveValueType().getName() == "BLOB")
                {
                    BlobAccess blobAccess = blobManager.getBlobAccess(cds, name, 0, 0, featureType);
                    ((Blob) value).setBlobAccess(blobAccess);
                    cds.setFeature(name, value);
                }
            } catch (FeatureNameNotFoundException e)
            {
                throw new CDSException("Error reading cds because of feature " +
                                name + " not found.");
            } catch (DecryptException e)
            {
                throw new CDSException("Error decrypting feature " + name, e);
            } catch (BlobException e)
            {
                throw new CDSException("Error reading cds because of feature " +
                        name + ", it is a Blob");
            } catch (BlobNotFoundException e)
            {
                throw new CDSException("Error reading cds because of feature " +
                        name + " not found, it is a Blob");
            }

        }
        Map<String, List<CDSId>> delinks = getDelinks(result);
        if(!delinks.isEmpty())
            cds.setdeLinkMap(delinks);
        //extract wal
        NavigableMap<byte[],byte[]> wals = result.getNoVersionMap().get(Bytes.toBytes(HBaseTableFactory.CDS_Cf.WAL.name));
        if (wals != null)
        {
            for (Map.Entry<byte[], byte[]> wal : wals.entrySet())
            {
                String defitionId = Bytes.toString(wal.getKey());
                // WAL values are kept as strings because create and updateHistory both write text
                // there.
                String taskStatus = Bytes.toString(wal.getValue());
                walMap.put(defitionId, taskStatus);
            }
        }
        return new Pair<CDS,Map<String,String>>(cds,walMap);
    }

    /**
     * Full read with the lock check; a held lock throws CDSLockedException.
     */
    @Override
    public CDS read(CDSId cdsId, List<String> featureNames, Transaction trx)
        throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException,
            CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException
    {
        return read(cdsId, featureNames, trx, false);
    }
    
    /**
     * Skips the lock check entirely, so neither the transaction's writeAheadLog nor the lock
     * manager is called.
     */
    @Override
	public CDS fastRead(CDSId cdsId, List<String> featureNames, Transaction trx)
			throws CDSNotFoundException, CDSLockedException,
			NameSpaceNotFoundException, CTSNotFoundException, TypeException,
			CDSException, IllegalFeatureValueException {
		return read(cdsId, featureNames, trx, true);
	}
	
    /**
     * Returns true when the row must not be read. With a transaction, that is when its
     * writeAheadLog refuses the read; without one, when the lock manager holds a lock on the id's
     * bytes.
     */
    private boolean isCDSLocked(Transaction trx, Get get, CDSId cdsId) throws IOException
    {
        if (trx != null)
        {
            if (!trx.writeAheadLog(OperationType.READ, get.getRow(), null))
            {
                return true;
            }
        }else
        {
            Lock lock = lockManager.getLock(Bytes.toBytes(cdsId.toString()));
            if (lock != null)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Selects what a read needs: every DELINK cell, the CTS name, and either the named DATA
     * columns or the whole DATA family. A named feature that the row lacks is simply absent from
     * the result.
     */
    private void addColumnsToRead(Get get, List<String> featureNames)
    {
        // Hbase does that filter job for us!
        // get the families
        get.addFamily(Bytes.toBytes(HBaseTableFactory.CDS_Cf.DELINK.name));
        get.addColumn(SYSTEM_COLUMN_FAMILY_BYTES, CTS_NAME_COLUMN_BYTES);
        if (featureNames != null)
        {
            for (String featureName : featureNames)
            {
                get.addColumn(DATA_COLUMN_FAMILY_BYTES, Bytes.toBytes(featureName.toString()));
            }
        }else
        {
            get.addFamily(DATA_COLUMN_FAMILY_BYTES);
        }
    }

	/**
	 * Decodes one row into a CDS of the given CTS, without further table access apart from the
	 * BlobManager call for blob features. A row with no DATA cells counts as not found, even when
	 * DELINK cells exist.
	 */
	private CDS getCDSfromResult(Result result, CDSId cdsId, CTS cts) throws CDSNotFoundException,
			IllegalFeatureValueException, CDSException {
	    CDS cds = new CDSImpl();
	    cds.setId(cdsId);
	    
	    List<String> featuresToEncrypt = cts.getEncrypt();
        String encryptKey = cts.getCTSName().toString();
        
        if(result.isEmpty()){
            throw new CDSNotFoundException(cdsId);
        }
        
        cds.setCTS(cts);
        
        NavigableMap<byte[],byte[]> features = result.getNoVersionMap().get(DATA_COLUMN_FAMILY_BYTES);
        if (features == null)
        {
            throw new CDSNotFoundException(cdsId);
        }
        for (Map.Entry<byte[], byte[]> feature : features.entrySet())
        {
            FeatureType featureType;
            ValueType valueType;
            String name = Bytes.toString(feature.getKey());
            byte[] featureValueBytes = feature.getValue();
            try
            {
                if (featuresToEncrypt.contains(name))
                {
                    featureValueBytes = EncryptUtils.decryptAES(featureValueBytes, encryptKey);
                }
                featureType = cts.getFeatureTypeByName(name);
                valueType = featureType.getValueType();
                Object value = valueType.fromBytes(featureValueBytes);
                cds.setFeature(name, value);
                if (valueType.getPrimitiveValueType().getName() == "BLOB")
                {
                    BlobAccess blobAccess = blobManager.getBlobAccess(cds, name, 0, 0, featureType);
                    ((Blob) value).setBlobAccess(blobAccess);
                    cds.setFeature(name, value);
                }
            } catch (FeatureNameNotFoundException e)
            {
                throw new CDSException("Error reading cds because of feature " +
                        name + " not found.", e);
            } catch (BlobException e)
            {
                throw new CDSException("Error reading cds because of feature " +
                        name + ", it is a Blob", e);
            } catch (BlobNotFoundException e)
            {
                throw new CDSException("Error reading cds because of feature " +
                        name + " not found, it is a Blob", e);
            } catch (DecryptException e)
            {
                throw new CDSException("Error decrypting feature " + name, e);
            }

        }

        Map<String, List<CDSId>> delinks = getDelinks(result);
        if (!delinks.isEmpty())
            cds.setdeLinkMap(delinks);

        return cds;
	}

	/**
	 * Batch read of CDSs that must all belong to the CTS named in the first id, because that CTS
	 * decodes every row; cdsIds must not be empty. Ids that are locked, whose lock check fails,
	 * whose row is missing or whose decoding fails are left out, so the result can be shorter than
	 * the input. It throws only when no id passes the lock check or when the batch get fails.
	 */
	@Override
	public List<CDS> read(List<CDSId> cdsIds, List<String> featureNames,
			Transaction trx, boolean fastRead)
			throws NameSpaceNotFoundException, CTSNotFoundException, CDSException {
		List<CDS> cdsList = new ArrayList<CDS>();
		CTS cts = null;
		QName cts_name = new QName();
		cts_name.fromString(getCTSNameStr(cdsIds.get(0)));
		cts = typeManager.getCTSByName(cts_name);
		
		List<Get> getList = new ArrayList<Get>();
		Get get = null;
		for(CDSId cdsId: cdsIds) {
			get = new Get(Bytes.toBytes(cdsId.toString()));
			if (!fastRead) {
				try {
					if (isCDSLocked(trx, get, cdsId)) {
						continue;
					}
				} catch (IOException e) {
					log.warn("Error when checking Lock on cds: " + cdsId.toString());
					continue;
				}
			}
			addColumnsToRead(get, featureNames);
			getList.add(get);
		}
		
		if (getList.isEmpty()) {
			throw new CDSException("All cds locked in batch read");
		}

		Result results[] = null;
		
		try {
			// One multi-get fetches all remaining rows.
			results = cds_table.get(getList);
		} catch (IOException e) {
			e.printStackTrace();
			throw new CDSException("Error batch reading cds", e);
		}
		int rSize = results.length;
		CDSId cdsId = null;
		for (int i = 0; i < rSize; i++) {
			try {
				// The id is rebuilt from the returned row key rather than taken from the input
				// list, because skipped ids shift the positions.
				cdsId = idGenerator.fromString(Bytes.toString(results[i].getRow()));
				cdsList.add(getCDSfromResult(results[i], cdsId, cts));
			} catch (Exception e) {
				log.warn("Error getting cds from result, cdsId: " + Bytes.toString(results[i].getRow()), e);
			}
		}
		
		return cdsList;
	}

    /**
     * Looks up the CTS by the name inside the id before reading, so an unknown CTS fails even when
     * the row exists. Then, unless fastRead is set, it checks locks; finally it reads and decodes
     * one row.
     */
    private CDS read(CDSId cdsId, List<String> featureNames, Transaction trx, boolean fastRead)
        throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException,
            CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException
    {
        CDS cds = new CDSImpl();
        QName cts_name = new QName();
        cts_name.fromString(getCTSNameStr(cdsId));
        CTS cts = typeManager.getCTSByName(cts_name);
        Get get = new Get(Bytes.toBytes(cdsId.toString()));

        if (!fastRead) {
			try {
				if (isCDSLocked(trx, get, cdsId)) {
					throw new CDSLockedException(cdsId);
				}
			} catch (IOException e) {
				throw new CDSException("Error when checking Lock on cds: "
						+ cdsId.toString(), e);
			}
		}

		addColumnsToRead(get, featureNames);
		
        Result result;
        try
        {
            result = cds_table.get(get);
        } catch (IOException e)
        {
            e.printStackTrace();
            throw new CDSException("Error reading cds row for cdsId: " + cdsId.toString(), e);
        }

		cds = getCDSfromResult(result, cdsId, cts);
		return cds;
    }

    /**
     * Records the outcome of one task run. The WAL cell for the definition must still hold th's
     * identifier; it is then replaced by the local address plus worked or failed, while the
     * serialized history goes to HISTORY. checkAndPut writes both cells atomically. If the WAL
     * cell differs, for example on a second call with the same history, nothing is written and
     * CDSTaskLockedException is thrown.
     */
    @Override
    public boolean updateHistory(CDSId cdsId, TaskHistory th) throws CDSTaskLockedException, CDSException {
        Put put = new Put(Bytes.toBytes(cdsId.toString()));
		String definition = th.getDefinitionId();
		String oldts = th.getIdentifer();
		String newts = null;
        if (th.isSuccessful()) {
            newts = ip + "worked";
        } else {
            newts = ip + "failed";
        }
        put.add(Bytes.toBytes(HBaseTableFactory.CDS_Cf.WAL.name), Bytes.toBytes(definition),
                Bytes.toBytes(newts));
        // For definition d1 and identifier 42 the history column is d1@42, and the checkAndPut
        // below requires WAL:d1 to equal 42.
        put.add(Bytes.toBytes(HBaseTableFactory.CDS_Cf.HISTORY.name), Bytes.toBytes(definition + "@" + oldts), th.toBytes());
        boolean checked = false;
        try {
            checked = cds_table.checkAndPut(Bytes.toBytes(cdsId.toString()), Bytes.toBytes(HBaseTableFactory.CDS_Cf.WAL.name), Bytes.toBytes(definition), Bytes.toBytes(oldts), put);
        } catch (IOException e) {
            throw new CDSException("Exception occurred while updating cds <" + cdsId.toString() + "> on HBaseTable", e);
        }
        if (!checked) {
            throw new CDSTaskLockedException(cdsId);
        }
        return true;
    }
    
	/**
	 * Adds the history cell to the given Put and writes it. When th has a version, the write is
	 * conditional on WAL:definition equalling th's identifier, as in updateHistory, but the WAL
	 * cell itself is left as it is.
	 */
	private void checkWAL(Put put, CDS cds, TaskHistory th)
            throws CDSTaskLockedException, IOException {
		String definition = th.getDefinitionId();
		String ts = th.getIdentifer();
		put.add(Bytes.toBytes(HBaseTableFactory.CDS_Cf.HISTORY.name), Bytes.toBytes(definition + "@" + ts), th.toBytes());
        if (th.hasVersion()) {
			// The history cell travels in the same Put as any feature cells, so with a version all
			// of them are written only if the WAL cell still matches.
			boolean checked = cds_table.checkAndPut(Bytes.toBytes(cds.getId().toString()), Bytes.toBytes(HBaseTableFactory.CDS_Cf.WAL.name), Bytes.toBytes(definition), Bytes.toBytes(ts), put);
			if (!checked) {
				throw new CDSTaskLockedException(cds.getId());
			}
		} else {
			cds_table.put(put);
		}
    }

    /**
     * Merges the given CDS into the stored one: only features whose value differs from the stored
     * value are written, and absent features keep their cells. The stored copy is read first
     * through the locking read, so a missing row throws CDSNotFoundException and a held lock
     * throws CDSLockedException. When th reports a failed task, no feature is written.
     */
    @Override
	public CDS update(CDS cds, boolean triggerTask, Transaction trx, TaskHistory th, String batchTaskVersion)
            throws CDSNotFoundException, CDSLockedException, InvalidCDSException,
            NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException,
            FeatureTypeNotFoundException, IllegalFeatureValueException, CDSTaskLockedException 
    {
        Put put = new Put(Bytes.toBytes(cds.getId().toString()));
        

        Map<String,FeatureStatus> featureStatus = new HashMap<String,FeatureStatus>();
        
        CDS originalCDS = read(cds.getId(), null, null);
        CDSEvent cdsEvent = new CDSEvent();
        CdsJob cdsJob = null;

        cdsEvent.setType(CDSEvent.Type.UPDATE);

        Set<BlobReference> referencedBlobs = new HashSet<BlobReference>();
        Set<BlobReference> unReferencedBlobs = new HashSet<BlobReference>();
        
        // The row is marked with the batch version even when no feature changed;
        // getRegionCDSbyCTS's version filter compares against this cell.
        if (batchTaskVersion != null)
        {
            put.add(HBaseTableFactory.CDS_Cf.HISTORY.bytes, BATCH_TASK_VERSION_COLUMN_BYTES,
                Bytes.toBytes(batchTaskVersion));
        }
        try
        {
			// Update fields
			if (th == null || th.isSuccessful()) {
				calculateCDSChanges(cds, originalCDS, triggerTask, trx, put,
						cdsEvent, featureStatus, referencedBlobs,
						unReferencedBlobs, false);
			}
            
            // An update never reports a CTS change on its event, whatever calculateCDSChanges set.
            cdsEvent.setCTSChanged(false);
            // With the id given, failed reservations for blobs that this row already holds are
            // dropped by filterReferencedBlobs, so they do not fail the update.
            reserveBlobs(cds.getId(), referencedBlobs);
            
                       

            // An empty Put means no feature changed and no batch version was given; only a
            // history, if present, is then written through checkWAL.
            if (!put.isEmpty()){
            	if (triggerTask) {
    				long timeStamp = System.currentTimeMillis();
    				// Unlike create, each definition gets a HISTORY cell holding TM: followed by
    				// the timestamp, and the WAL cells are not touched. This put is unconditional,
    				// so th is not checked on this path.
    				String ts = "TM:" + String.valueOf(timeStamp);
    				if (jobProducer != null)
    					cdsJob = jobProducer.createAutoJob(cds, originalCDS, timeStamp,
    							ip);
    				if (cdsJob != null) {
    					List<String> definitions = cdsJob.checkDefinitions();
    					for (String definition : definitions) {
    						put.add(Bytes.toBytes(HBaseTableFactory.CDS_Cf.HISTORY.name),
    								Bytes.toBytes(definition), Bytes.toBytes(ts));
    					}
    				}
    				cds_table.put(put);
                } else if (th != null)
                {
                    // Feature cells and the history go out in one Put, which is conditional on the
                    // WAL cell when th has a version.
                    checkWAL(put, cds, th);
                } else
                {
                    cds_table.put(put);
                }
            }else if (th != null)
            {
                checkWAL(put, cds, th);
            }
            
        } catch (IOException e)
        {
            throw new CDSException ("Exception occurred while updating cds <" + cds.getId().toString() + "> on HBaseTable", e);
        } catch (BlobException e)
        {
            throw new CDSException ("Exception occurred while updating cds <" + cds.getId().toString() + "> on HBaseTable", e);
        }
        
        // Runs only after the row has been written; the references already carry this CDS's id.
        blobManager.handleBlobReferences(cds.getId(), referencedBlobs, unReferencedBlobs);
        
        if(triggerTask && cdsJob != null)
        {
            jobProducer.submitJob(cdsJob);
            log.debug("triggering task with cds: " + cds.getId().toString() + " when updating cds.");
        }

        return cds;
    }
    
    /**
     * Diffs cds against originalCDS into put and returns whether any feature changed. The CTS
     * comes from cds, or from the original when cds's CTS has no name. The CTS name column is
     * written only when something changed, and the CTS scans locate rows through that cell.
     */
    private boolean calculateCDSChanges(CDS cds, CDS originalCDS, boolean triggerTask, Transaction trx, Put put, CDSEvent cdsEvent, Map<String,FeatureStatus> featureStatus, Set<BlobReference> referencedBlobs, Set<BlobReference> unReferencedBlobs, boolean useLatestCDSType)
            throws NameSpaceNotFoundException, CTSNotFoundException, FeatureTypeNotFoundException, TypeException, BlobException, CDSException, InvalidCDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException, CDSTaskLockedException
    {

        
        boolean featuresHaveChanged = false;
        
        // update features and status OF THIS CDS
        QName ctsName = cds.getCTS().getCTSName();
        
        if (ctsName == null)
        // the cts of the cds is not set, use the cts of the original cds
        {
            ctsName = originalCDS.getCTS().getCTSName();
        }
        
        CTS cts = typeManager.getCTSByName(ctsName);
        // calculate CDS changes related to modified features
        featuresHaveChanged = calculateChangedFeatures(cds, originalCDS, triggerTask, trx, cts, put, cdsEvent, featureStatus, referencedBlobs, unReferencedBlobs);
        
        if (featuresHaveChanged)
        {
            // On a CTS change, the features are set again on the new CTS object so that the CDS
            // matches it. A feature that the new CTS lacks aborts with CDSException.
            if (!ctsName.equals(originalCDS.getCTS().getCTSName()))   
            // CTS name of this CDS has been changed, set the features again on the new CTS
            {
            	cdsEvent.setCTSChanged(true);
            	log.debug("cts changed!!!");
                Map<String, Object> origin_features = new HashMap<String, Object>();
                // get all features belong to this CDS
                origin_features.putAll(cds.getFeatures());
                // change the cts name of this CDS to the cts name in the given cds
                cds.setCTS(cts);
                //set all features of this cds
                for (Map.Entry<String, Object> feature : origin_features.entrySet())
                {
                    String name = feature.getKey();
                    Object value = feature.getValue();
                    try
                    {
                        cds.setFeature(name, value);
                    } catch (FeatureNameNotFoundException e)
                    {
                        throw new CDSException("Error reading cds because of feature " +
                                name + " not found.", e);
                    }
                }
             }
            // Written whenever a feature changed, on create and update alike; fetchCDSByCTS,
            // listCDSbyCTS and the other CTS scans filter or project on this cell.
            put.add(SYSTEM_COLUMN_FAMILY_BYTES, CTS_NAME_COLUMN_BYTES, Bytes.toBytes(ctsName.toString()));
        }
        return featuresHaveChanged;
    }
    
    /**
     * Wraps calculateUpdateFeatures, then gives every collected blob reference this CDS's id,
     * which getReferencedBlobs leaves unset.
     */
    private boolean calculateChangedFeatures(CDS cds, CDS originalCDS, boolean triggerTask, Transaction trx, CTS cts, Put put, CDSEvent cdsEvent, Map<String,FeatureStatus> featureStatus, Set<BlobReference> referencedBlobs, Set<BlobReference> unReferencedBlobs)
            throws NameSpaceNotFoundException, FeatureTypeNotFoundException, TypeException, BlobException, CDSException, InvalidCDSException, CTSNotFoundException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException, CDSTaskLockedException
    {
        boolean featuresHaveChanged;
        
        featuresHaveChanged = calculateUpdateFeatures(cds, originalCDS, triggerTask, trx, put, cdsEvent, featureStatus, referencedBlobs, unReferencedBlobs);
        
        // blob references must be changed to reflect the correct CDSId.
        //here we can not update the blob static in blob manger, since the cds can still be abandoned in the following steps. 
        for (BlobReference referencedBlob : referencedBlobs)
        {
            referencedBlob.setCDSId(cds.getId());
        }
        // blob references must be changed to reflect the correct CDSId.
        for (BlobReference unReferencedBlob : unReferencedBlobs)
        {
            unReferencedBlob.setCDSId(cds.getId());
        }
        
        return featuresHaveChanged;
    }
    
    /**
     * The core of create and update. For each feature of cds whose value differs from originalCDS,
     * it stores linked or blob data, records the old encoded value for the transaction, encrypts
     * when the CTS says so, adds the DATA cell to put and names the feature in the event. After
     * the loop it logs the write in the transaction or, for an update without one, checks the lock
     * manager; a create without a transaction is not lock-checked.
     */
    private boolean calculateUpdateFeatures(CDS cds, CDS originalCDS, boolean triggerTask, Transaction trx, Put put, CDSEvent cdsEvent, Map<String,FeatureStatus> featureStatus, Set<BlobReference> referencedBlobs, Set<BlobReference> unReferencedBlobs)
            throws NameSpaceNotFoundException, FeatureTypeNotFoundException, TypeException, BlobException, CDSException, InvalidCDSException, CTSNotFoundException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException, CDSTaskLockedException
    {
        boolean featuresUpdated = false;
        
        Map<String, Object> originalFeatures = originalCDS.getFeatures();
        Map<String, Object> features = cds.getFeatures();
        Map<byte[], byte[]> originalValueMap = new HashMap<byte[],byte[]> ();
        
        List<String> featuresToEncrypt = cds.getCTS().getEncrypt();
        String encryptKey = cds.getCTS().getCTSName().toString();
        
        for (Map.Entry<String, Object> feature : features.entrySet())
        {
            String featureName = feature.getKey();
            Object newValue = feature.getValue();
            Object originalValue = originalFeatures.get(featureName);
            QName featureTypeName;
            
            
            // Changed means null replacing a value, or a non-null value not equal to the stored
            // one. For example, 5 over 5 is skipped, 6 over 5 or null over 5 is written, and null
            // over null is skipped.
            if ((newValue == null && originalValue != null) ||
                (newValue != null && !newValue.equals(originalValue)))
            {
                featuresUpdated = true;
                
                // get the feature type of this feature
                featureTypeName = cds.getCTS().getFeatures().get(featureName).getFeatureTypeName();
                FeatureTypeImpl featureType = (FeatureTypeImpl) typeManager.getFeatureTypeByName(featureTypeName);
                
                byte[] featureNameAsBytes =  Bytes.toBytes(featureName.toString()); 
                
               ValueType valueType = featureType.getValueType();
               PrimitiveValueType primitiveValueType = valueType.getPrimitiveValueType();

                // Link features may hold target ids or whole CDS objects. Objects without an id
                // are created first, with a back-link naming this CTS and feature; objects with an
                // id get a DELINK cell; the feature is then replaced by the target ids. All of
                // these writes reach the table at once, ahead of this CDS's own lock check and
                // put.
                if (primitiveValueType instanceof LinkValueType)
               {
                   CDS linkedCDS = null;
                   CDSId linkedCDSId = null;
                   if (valueType.isMultiValue())
                   {
                       //valueList is a list of linked CDS or CDSIds
                       MultiValue valueList = (MultiValue) newValue;
                       if (valueList.length() > 0)
                       {
                    	   // The first element decides the case for the whole list: if it is a
                    	   // CDS, every element is treated as a CDS, otherwise every element is
                    	   // treated as a CDSId.
                    	   Object value = valueList.get(0);
                    	   // if we return cds list, create them as well
                    	   if (value instanceof CDS)
                    	   {
                    		   // create new CDS in the list
                    		   MultiValue cdsIdList = new MultiValue();
	                           for (int idx = 0; idx < valueList.length(); idx++)
	                           {
	                               
	                               linkedCDS = (CDS) valueList.get(idx);
	                               linkedCDSId = linkedCDS.getId();
	                               if (linkedCDSId == null)
	                               {
	                                   //This is the name of referencing feature which is set when creating the linked cds.
	                                   String deLinkName = cds.getCTS().getCTSName().toString()+"_"+featureName.toString();
	                                   // For CTS Order and feature items the back-link name is
	                                   // Order_items, which create turns into the DELINK column
	                                   // Order_items+<this id> on the new target.
	                                   linkedCDS.setdeLink(deLinkName,cds.getId());
	                                   // Nested create with triggerTask on and the same
	                                   // transaction, so the target gets its own id, row, DELINK
	                                   // cell and job before this record is stored.
	                                   linkedCDS = create(linkedCDS,true,trx,null);
	                                   linkedCDSId = linkedCDS.getId();
	                               }else{
	                                   // Existing targets in a multi-valued link only get the
	                                   // DELINK cell; their content is not updated, unlike in the
	                                   // hierarchical and single cases.
	                                   setDelink ( linkedCDSId, cds.getId(),cds.getCTS().getCTSName(), featureName);
	                               }
	                               cdsIdList.add(linkedCDSId);	                                     
	                           }
	                           try {
	                               // Replaces the CDS objects with their ids, then reads the
	                               // feature back so that the value encoded below is the one the
	                               // CDS stores.
	                               cds.setFeature(featureName,cdsIdList);
	                               newValue = cds.getFeature(featureName);
	                           } catch (FeatureNameNotFoundException e) {
	                               throw new CDSException("Feature "+featureName+" not found.", e);
	                           }
                    	   }
                    	   else
                    	   {
                            for (int idx = 0; idx < valueList.length(); idx++)
                            {
                            	linkedCDSId = (CDSId) valueList.get(idx);
                                setDelink ( linkedCDSId, cds.getId(),cds.getCTS().getCTSName(), featureName);
                            }
                    	   }
                       }
                   }else if (valueType.isHierarchical()){
                       //valueList is a list of linked CDS or CDSIds
                       HierarchyPath valueList = (HierarchyPath) newValue;
                       if (valueList.length() > 0)
                       {
                      	   Object value = valueList.get(0);
                      	   // if we return cds list, create them as well
                      	   if (value instanceof CDS)
                      	   {
                      		   // create new CDS in the list
                      		   HierarchyPath cdsIdList = new HierarchyPath();
  	                           for (int idx = 0; idx < valueList.length(); idx++)
  	                           {
  	                               
  	                               linkedCDS = (CDS) valueList.get(idx);
  	                               linkedCDSId = linkedCDS.getId();
  	                               if (linkedCDSId == null)
  	                               {
  	                                   //This is the name of referencing feature which is set when creating the linked cds.
  	                                   String deLinkName = cds.getCTS().getCTSName().toString()+"_"+featureName.toString();
  	                                   linkedCDS.setdeLink(deLinkName,cds.getId());
  	                                   linkedCDS = create(linkedCDS,true,trx,null);
  	                                   linkedCDSId = linkedCDS.getId();
  	                               }else{
  	                                   setDelink ( linkedCDSId, cds.getId(),cds.getCTS().getCTSName(), featureName);
  	                                   // Existing targets in a hierarchy are also updated, with
  	                                   // triggerTask on and no history.
  	                                   linkedCDS = update(linkedCDS, true, trx, null, null);
  	                               }
  	                               cdsIdList.add(linkedCDSId);	                                     
  	                           }
  	                           try {
  	                               cds.setFeature(featureName,cdsIdList);
  	                               newValue = cds.getFeature(featureName);
  	                           } catch (FeatureNameNotFoundException e) {
  	                               throw new CDSException("Feature "+featureName+" not found.", e);
  	                           }
                      	   }
                      	   else
                      	   {
                               for (int idx = 0; idx < valueList.length(); idx++)
                               {
                               	linkedCDSId = (CDSId) valueList.get(idx);
                                   setDelink (linkedCDSId, cds.getId(),cds.getCTS().getCTSName(), featureName);
                               }
                      	   }
                       }
                   
                }else{
                    // A single link holding a CDS is created or updated the same way, and the
                    // feature then stores only the target id.
                    if (newValue instanceof CDS)
                    {
                           
                        linkedCDS = (CDS) newValue;
                        linkedCDSId = linkedCDS.getId();
                            if (linkedCDSId == null)
                            {
                                String deLinkName = cds.getCTS().getCTSName().toString()+"_"+featureName.toString();
                                linkedCDS.setdeLink(deLinkName,cds.getId());
                                linkedCDS = create(linkedCDS,true,trx,null);
                                linkedCDSId = linkedCDS.getId();
                            }else{
                                setDelink ( linkedCDSId, cds.getId(),cds.getCTS().getCTSName(), featureName);
                                linkedCDS = update(linkedCDS, true, trx, null, null);
                            }
                            try {
                                cds.setFeature(featureName,linkedCDSId);
                                newValue = cds.getFeature(featureName);
                            } catch (FeatureNameNotFoundException e) {
                                throw new CDSException("Feature "+featureName+" not found.", e);
                                }
                       }else {
                           // Otherwise the value must be a CDSId; the target gets a DELINK cell
                           // named after this CTS and feature.
                           linkedCDSId = (CDSId)newValue;
                           setDelink ( linkedCDSId, cds.getId(),cds.getCTS().getCTSName(), featureName);
                           }
                   }         
               }
                //save the blob in new place
                if (featureType.getValueType().getPrimitiveValueType() instanceof BlobValueType)
				{
					// Only a blob that carries an input stream is copied into the store here; a
					// blob without one is referenced as it is.
					Blob newBlob = (Blob) newValue;
					InputStream in = null;
					byte[] readBytes = new byte[BUFFER_SIZE];
					OutputStream out = null;

					try {
						// copy the input of the new blob into the blob store
						if ((in = newBlob.getStreamToInput()) != null) {
							out = blobManager.getOutputStream(newBlob);
							int readNum = 0;
							// Copies in BUFFER_SIZE chunks until read returns 0 or less. Streams
							// set to null after closing make the closeStream calls in the finally
							// block do nothing.
							while ((readNum = in.read(readBytes)) > 0) {
								out.write(readBytes, 0, readNum);
								out.flush();
							}
							out.close();
							out = null;
							in.close();
							in = null;
						}

						// XML blobs are also appended to the XML:DB document under this CDS's id.
						// On create the id is already settled, because create sets it before the
						// diff.
						if (newBlob.getMediaType().equals("xml")
								&& this.xmldbURI != null) {
							storeXmlBlob(cds.getId(), newBlob);
						}
					} catch (IOException e) {
						// Every failure in the copy or the mirroring is wrapped in the same
						// CDSException, with the original exception as its cause.
						throw new CDSException(
								"Error inputing blob because of IOException.", e);
					} catch (SAXException e) {
						throw new CDSException(
								"Error inputing blob because of IOException.", e);
					} catch (XMLDBException e) {
						throw new CDSException(
								"Error inputing blob because of IOException.", e);
					} catch (DocumentException e) {
						throw new CDSException(
								"Error inputing blob because of IOException.", e);
					} catch (ParserConfigurationException e) {
						throw new CDSException(
								"Error inputing blob because of IOException.", e);
					} catch (TransformerException e) {
						throw new CDSException(
								"Error inputing blob because of IOException.", e);
					} catch (BlobNotFoundException e) {
						throw new CDSException(
								"Error inputing blob because of IOException.", e);
					} finally {
						IOUtils.closeStream(in);
						IOUtils.closeStream(out);
					}

				}
                
                
                // get any references the new value of this feature has
                Set<BlobReference> newReferencedBlobs = getReferencedBlobs(featureType, newValue);
                
                try
                {
                    // The new blob value receives a BlobAccess bound to this CDS and feature, as a
                    // read would give it.
                    if (featureType.getValueType().getPrimitiveValueType() instanceof BlobValueType)
                    {
                        BlobAccess blobAccess = blobManager.getBlobAccess(cds, featureName, 0, 0, featureType);
                        ((Blob) newValue).setBlobAccess(blobAccess);
                    }
                } catch (FeatureNameNotFoundException e)
                {
                    throw new CDSException("Error reading cds because of feature " +
                            featureName + " not found.", e);
                } catch (BlobNotFoundException e)
                {
                    throw new CDSException("Error reading cds because of feature " +
                            featureName + " not found, it is a Blob", e);
                }
                
                // keep track of which referencedBlobs have been referenced by new value
                referencedBlobs.addAll(newReferencedBlobs);
                
                // convert the value of the feature to a byte array
                byte[] encodedFeatureValue = encodeFeatureValue(featureType, newValue);
                
                // Old values are kept only for updates inside a transaction, keyed by feature
                // name. A feature that had no value is recorded with a null entry.
                if(trx != null && cdsEvent.getType() == CDSEvent.Type.UPDATE) 
                {
                    if (originalValue != null)
                    {
                        byte[] encodedOriginalFeatureValue = encodeFeatureValue(featureType, originalValue);
                        originalValueMap.put(featureNameAsBytes, encodedOriginalFeatureValue);
                    }else
                    {
                        originalValueMap.put(featureNameAsBytes, null);
                    }
                    
                }
                // Encryption runs on the encoded bytes with the CTS name as the key;
                // getCDSfromResult decrypts with the same key before decoding.
                if (featuresToEncrypt.contains(featureName))
                {
                    try
                    {
                        encodedFeatureValue = EncryptUtils.encryptAES(encodedFeatureValue, encryptKey);
                    } catch (EncryptException e)
                    {
                        throw new CDSException("Error orcurs when encrypting feature " + featureName, e);
                    }
                }
                // Only adds the cell; the caller writes the row later in one Put, together with
                // any WAL or HISTORY cells.
                put.add(DATA_COLUMN_FAMILY_BYTES, featureNameAsBytes, encodedFeatureValue); 
                cdsEvent.addUpdatedFeature(featureType.getFeatureTypeName().toString());
            }
        }
        // The check runs after all cells are built and after linked records have been written. A
        // false answer from the transaction, or a lock held in the lock manager, throws
        // CDSLockedException, and the caller then never writes this row.
        boolean trxWal = false;
        if (trx != null)
        {
            if ((cdsEvent.getType() == CDSEvent.Type.CREATE) )
            // create event
            {
                trxWal =  trx.writeAheadLog(OperationType.CREATE, put.getRow(), null);
            }else if ((cdsEvent.getType() == CDSEvent.Type.UPDATE)){
                trxWal =  trx.writeAheadLog(OperationType.UPDATE, put.getRow(), originalValueMap);
            }
            if (!trxWal)
            {
                throw new CDSLockedException(cds.getId());
            }
        }else
        {
            if ((cdsEvent.getType() == CDSEvent.Type.UPDATE))
            {
                Lock lock;
                try
                {
                    lock = lockManager.getLock(put.getRow());
                    if (lock != null)
                    {
                        throw new CDSLockedException(cds.getId());
                    }
                } catch (IOException e)
                {
                    throw new CDSException("Error when getting Lock on cds: " + cds.getId(), e);
                }
            }
        }
        return featuresUpdated;
    }
    
    /**
     * Wraps an XML document in an XUpdate append that adds <CDSId id=...> with the document as its
     * child, at the end of XmlBlob. A leading XML declaration is cut off up to its first '>', so
     * <?xml version="1.0"?><a/> becomes <a/>, because a declaration cannot sit inside the
     * statement.
     */
    private String getXUpdateAppendStmt(CDSId cdsId, String xmlContent)
    {
        if (xmlContent.toLowerCase().startsWith("<?xml"))
        {
            int xmlMetaEnd = xmlContent.indexOf(">");
            xmlContent = xmlContent.substring(xmlMetaEnd + 1);
        }
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append("<xu:modifications version='1.0' xmlns:xu='http://www.xmldb.org/xupdate'>");
        sbuilder.append("<xu:append select='/XmlBlob' child='last()'>");
        sbuilder.append("<xu:element name='CDSId'>");
        sbuilder.append("<xu:attribute name='id'>");
        sbuilder.append(cdsId.toString());
        sbuilder.append("</xu:attribute>");
        sbuilder.append(xmlContent);
        sbuilder.append("</xu:element></xu:append></xu:modifications>");
        return sbuilder.toString();
    }
    
    /**
     * Parses the blob's content with dom4j, serialises it again and appends it to XmlBlob.xml
     * under this CDS's id. Parse errors reach the caller, which wraps them in CDSException. It
     * always returns null.
     */
    private String storeXmlBlob(CDSId cdsId, Blob xmlBlob) throws XMLDBException, BlobException, DocumentException, ParserConfigurationException, SAXException, IOException, TransformerException, BlobNotFoundException{
        SAXReader reader = new SAXReader();
        // do not resolve external entities or DTDs of the stored document
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document xmldoc = reader.read(blobManager.getBlobInputStream(xmlBlob));
        String xuStmt = getXUpdateAppendStmt(cdsId, xmldoc.asXML());
        xuqs.updateResource("XmlBlob.xml", xuStmt);
        return null;
    }
    
    /**
     * Starts the walk at the first path segment.
     */
    private Collection getOrCreateCollection(String collectionUri) throws XMLDBException
    {
        return getOrCreateCollection(collectionUri, 0);
    }

    /**
     * Recursively makes sure each segment of collectionUri exists under xmldbURI, then returns the
     * full collection. Each call first tries the whole path; if it is absent, the call builds the
     * first pathSegmentOffset + 1 segments, creates that level under its parent when missing, and
     * recurses with the next offset. For udms, the first call finds nothing and creates udms under
     * the root, and the second call returns it.
     */
    private Collection getOrCreateCollection(String collectionUri,
            int pathSegmentOffset) throws XMLDBException
    {
        Collection col = DatabaseManager.getCollection(xmldbURI
                + collectionUri);
        if (col == null)
        {
            if (collectionUri.startsWith("/"))
            {
                collectionUri = collectionUri.substring(1);
            }
            String[] pathSegments = collectionUri.split("/");
            if (pathSegments.length > 0)
            {
                StringBuilder path = new StringBuilder();
                for (int i = 0; i <= pathSegmentOffset; i++)
                {
                    path.append("/" + pathSegments[i]);
                }
                Collection start = DatabaseManager.getCollection(xmldbURI
                        + path);
                if (start == null)
                {
                    // collection does not exist, so create
                    String parentPath = path.substring(0, path.lastIndexOf("/"));
                    Collection parent = DatabaseManager.getCollection(xmldbURI
                            + parentPath);
                    CollectionManagementService mgt = (CollectionManagementService) parent
                            .getService("CollectionManagementService", "1.0");
                    log.debug(pathSegments[pathSegmentOffset]);
                    col = mgt.createCollection(pathSegments[pathSegmentOffset]);
                    // The new collection and its parent are closed; the recursive call opens the
                    // full path again and returns that handle.
                    col.close();
                    parent.close();
                }else
                {
                    start.close();
                }
            }
            pathSegmentOffset++;

            return getOrCreateCollection(collectionUri, pathSegmentOffset);
        } else
        {
            return col;
        }
    }
    
    /**
     * Records a back-link on the target row: a DELINK column CTSname_feature+linkingId with the
     * value true, for example Order_customer+<order id> on the customer's row. getDelinks splits
     * the name at the last plus sign, so linking ids must not contain one.
     */
    private void setDelink ( CDSId linkedCDSId, CDSId linkCDSId, QName ctsName, String featureName) throws CDSException{
            Put put = new Put(Bytes.toBytes(linkedCDSId.toString()));
            String columnName=ctsName.toString()+"_"+featureName+"+"+linkCDSId.toString();
            put.add(Bytes.toBytes(HBaseTableFactory.CDS_Cf.DELINK.name), Bytes.toBytes(columnName),Bytes.toBytes("true"));
            try {
                cds_table.put(put);
            } catch (IOException e) {
                throw new CDSException("Error when putting delink on cds: "+ linkedCDSId.toString(),e);
            }  
    }
    
    /**
     * Removes every version of that one DELINK cell on the target row and leaves its other cells
     * alone.
     */
    private void delDelink ( CDSId linkedCDSId, CDSId linkCDSId, QName ctsName, String featureName) throws CDSException{
        Delete delete = new Delete(Bytes.toBytes(linkedCDSId.toString()));
        String columnName=ctsName.toString()+"_"+featureName+"+"+linkCDSId.toString();
        delete.deleteColumns(Bytes.toBytes(HBaseTableFactory.CDS_Cf.DELINK.name), Bytes.toBytes(columnName));
        try {
            cds_table.delete(delete);
        } catch (IOException e) {
            throw new CDSException("Error when putting delink on cds: "+ linkedCDSId.toString(),e);
        }  
}
    
    /**
     * Rebuilds the back-link map from DELINK cells whose value is the string true, grouping
     * linking ids by link name; cells with other values are skipped. A result without DELINK cells
     * gives an empty map.
     */
    private Map<String,List<CDSId>> getDelinks(Result result){
        Map<String,List<CDSId>> delinks = new HashMap<String,List<CDSId>>();
        //extract delink
        NavigableMap<byte[],byte[]> delinkMap = result.getNoVersionMap().get(Bytes.toBytes(HBaseTableFactory.CDS_Cf.DELINK.name));
        if (delinkMap == null) {
			return delinks;
		}
        for (Map.Entry<byte[], byte[]> delinkEntry : delinkMap.entrySet()){
            String columnName = Bytes.toString(delinkEntry.getKey());
            String value = Bytes.toString(delinkEntry.getValue());
            if(value.equals("true")){
                // The split is at the last '+': Order_customer+X yields the link name
                // Order_customer and the id X.
                int sep = columnName.lastIndexOf("+");
                String delinkName = columnName.substring(0,sep);
                String cdsIdStr = columnName.substring(sep+1,columnName.length());
                CDSId cdsId = idGenerator.fromString(cdsIdStr);
                if (!delinks.containsKey(delinkName))
                {
                   List<CDSId> cdsIdList = new ArrayList<CDSId>();
                   cdsIdList.add(cdsId);
                   delinks.put(delinkName, cdsIdList);
                }else{
                   delinks.get(delinkName).add(cdsId);
                }    
            }
            
        }        
        return delinks;    
    }
    
    /**
     * Wraps every blob in a blob-typed value, one or several through getValues, in a BlobReference
     * with no CDS id yet. Values of other types give an empty set.
     */
    private Set<BlobReference> getReferencedBlobs(FeatureTypeImpl featureType, Object value)
        throws BlobException
    {
        HashSet<BlobReference> referencedBlobs = new HashSet<BlobReference>();
        ValueType valueType = featureType.getValueType();
        PrimitiveValueType primitiveValueType = valueType.getPrimitiveValueType();

        if (primitiveValueType instanceof BlobValueType)
        {
            Set<Object> values = valueType.getValues(value);
            for (Object object : values)
            {
                referencedBlobs.add(new BlobReference((Blob) object, null, featureType));
            }
            return referencedBlobs;
        }
        return referencedBlobs;
    }
    
    
    /**
     * Linked CDS objects are stored as their ids; other values go through the value type's own
     * encoding.
     */
    private byte[] encodeFeatureValue(FeatureType featureType, Object featureValue)
    {        
        ValueType valueType = featureType.getValueType();
        byte[] encodedFieldValue;
        if (featureValue instanceof CDS)
        {
            encodedFieldValue = valueType.toBytes(((CDS)featureValue).getId());
        }else
        {
            encodedFieldValue = valueType.toBytes(featureValue);
        }
        return encodedFieldValue;
    }
    
    /**
     * Asks the BlobManager to reserve every newly referenced blob. The reservations it reports as
     * failed are passed through filterReferencedBlobs, and any that remain make the write fail
     * with InvalidCDSException before the row is put.
     */
    private void reserveBlobs(CDSId cdsId, Set<BlobReference> referencedBlobs)
        throws IOException, InvalidCDSException
    {
        if (!referencedBlobs.isEmpty())
        {
            Set<BlobReference> failedReservations;
            
            failedReservations = blobManager.reserveBlobs(referencedBlobs);
            failedReservations = filterReferencedBlobs(cdsId, failedReservations);
            
            if (!failedReservations.isEmpty())
            {
                throw new InvalidCDSException("CDS references blobs which are not available for use", cdsId);
            }
        }
    }
    
    /**
     * Keeps the failed reservations whose blob this row's DATA cells do not already contain. With
     * a null id, as on create, nothing is checked and every failure is kept. One Get is issued per
     * blob.
     */
    private Set<BlobReference> filterReferencedBlobs(CDSId cdsId, Set<BlobReference> blobs) throws IOException
    {
        if (cdsId == null)
        {
            return blobs;
        }
        Set<BlobReference> unReferencedBlobs = new HashSet<BlobReference>();
        for (BlobReference blobReference : blobs)
        {
            FeatureTypeImpl featureType = (FeatureTypeImpl) blobReference.getFeatureType();
            byte[] cdsIdBytes = cdsId.toBytes();
            ValueType valueType = featureType.getValueType();
            Get get = new Get(cdsIdBytes);
            get.addFamily(DATA_COLUMN_FAMILY_BYTES);
            byte[] valueToCompare;
            // Bytes.toBytes on an int gives four bytes, so the compared value is a four-byte
            // marker, chosen by whether the type is multi-valued, hierarchical or both, followed
            // by the blob value's bytes.
            if (valueType.isMultiValue() && valueType.isHierarchical())
            {
            	valueToCompare = Bytes.toBytes(2);
            } else
            if (valueType.isMultiValue() || valueType.isHierarchical())
            {
            	valueToCompare = Bytes.toBytes(1);
            } else
            {
            	valueToCompare = Bytes.toBytes(0);
            }
            valueToCompare = Bytes.add(valueToCompare, blobReference.getBlob().getValue());
            WritableByteArrayComparable valueComparator = new ContainsValueComparator(valueToCompare);
            Filter filter = new ValueFilter(CompareFilter.CompareOp.EQUAL, valueComparator);
            get.setFilter(filter);
            Result result = cds_table.get(get);
            // No DATA cell matched the filter, so the row does not hold this blob and its failed
            // reservation stands.
            if (result.isEmpty())
            {
                unReferencedBlobs.add(blobReference);
            }
        }
        return unReferencedBlobs;
    }
    
    // replaces the last '_' of the id with '`', which sorts right after '_'
    private String getFakeId(String idStr){
        char r = '`';
        // For a_b_c the parts are a, b and c, and the result is a_b`c. Used as a stop row,
        // UDMS.X`... sorts after every key that begins with UDMS.X_, so the scan covers every id
        // of CTS X.
        String[] idStrSplits = idStr.split("_");
        StringBuilder sbuilder = new StringBuilder(idStrSplits[0]);
        for (int i=1; i < (idStrSplits.length - 1); i++){
            sbuilder.append("_");
            sbuilder.append(idStrSplits[i]);
        }
        sbuilder.append(r);
        sbuilder.append(idStrSplits[idStrSplits.length - 1]);
        return sbuilder.toString();
    }
    
    /**
     * Returns a key past b in byte order, for use as an exclusive start or an inclusive stop. The
     * last eight bytes, or the whole of a shorter key, are incremented as a number, so a key
     * ending in 'a' gives one ending in 'b', and every key that has the input as a prefix sorts
     * before the result.
     */
    private static byte [] getIncrementBytes(byte [] b)
    throws IOException {
      // Increment the rightmost 8 bytes of the key and put them back behind
      // the remaining leading bytes.
     byte [] r = null;
     if (b.length >= Bytes.SIZEOF_LONG) {
         r = Bytes.incrementBytes(Bytes.tail(b, Bytes.SIZEOF_LONG), 1);
     }
     else {
         r = Bytes.incrementBytes(b, 1);
     }
     // drop the leading zero bytes of the incremented value
     int tLen = 0;
     for(int i=0; i < r.length; i++)
         if (r[i] != 0){
             tLen = r.length - i;
             break;
         }
     r = Bytes.tail(r, tLen);
     // The untouched leading bytes are put back in front only for keys longer than eight bytes.
     if (b.length > Bytes.SIZEOF_LONG) {
         r = Bytes.add(Bytes.head(b, b.length - Bytes.SIZEOF_LONG), r);
     }
     return r;
    }

	/**
	 * Lists up to limit ids of the CTS, counting from zero over the rows that pass the CTS name
	 * filter. With start 0 and limit 3, stop is 3, rows 0, 1 and 2 are read and the loop breaks at
	 * count 2. That gives three ids with includeStart, or two (rows 1 and 2) without it.
	 */
	@Override
	public List<CDSId> fetchCDSByCTS(CTS cts, int start, boolean includeStart, int limit)
			throws CDSException {
		int stop = start + limit;
		ArrayList<CDSId> cdsIds = new ArrayList<CDSId>();
		
		// Keeps only rows whose stored CTS name equals this one. The key range can hold other
		// CTSs' ids: by getCTSNameStr, ids of a CTS named X_Y also begin with UDMS.X_.
		Filter ctsnameFilter = new SingleColumnValueFilter(
                HBaseTableFactory.CDS_Cf.SYSTEM.bytes, HBaseTableFactory.CDS_Col.CTS_NAME.bytes,
                CompareFilter.CompareOp.EQUAL,
                Bytes.toBytes(cts.getCTSName().toString()));
		
		CDSId fakeMinId = idGenerator.newCDSId(cts, "00000000-0000-0000-0000-000000000000");
    	CDSId fakeMaxId = idGenerator.newCDSId(cts, "ffffffff-ffff-ffff-ffff-fffffffffffg");
		
		Scan scan = new Scan();
		
		int batch = 1000;
		
		scan.setCaching(batch);
		scan.setStartRow(fakeMinId.toBytes());
		scan.setStopRow(fakeMaxId.toBytes());
		scan.setFilter(ctsnameFilter);
		// Only the CTS name cell is fetched; the id itself comes from the row key.
		scan.addColumn(SYSTEM_COLUMN_FAMILY_BYTES, CTS_NAME_COLUMN_BYTES);
		
		ResultScanner scanner = null;
		Result result = null;
		try {
			scanner = cds_table.getScanner(scan);
			
			int count = 0;
			// Skips whole batches while still far from start. For start 2500 and batch 1000 it
			// skips twice, leaving count at 2000, and the loop below reads on from there.
			while (start - count > batch + 1) {
				scanner.next(batch);
				count += batch;
			}
			
			result = scanner.next();
			while(result != null)
			{
				if (count == start && includeStart) {
					cdsIds.add(idGenerator.fromBytes(result.getRow()));
				} else if (count > start) {
					cdsIds.add(idGenerator.fromBytes(result.getRow()));
				}
				
				if (count == stop - 1) {
					break;
				}
				
				count++;
				result = scanner.next();
			}
		} catch (IOException e) {
			throw new CDSException("Error occured while listing cds with cts: " + cts.getCTSName().toString(), e);
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return cdsIds;
	}

	/**
	 * Lists ids of the CTS between startId and stopId in key order, with each end inclusive or
	 * exclusive, stopping after fetchNum ids when fetchNum is not 0. A missing start uses
	 * fakeMinId; a missing stop uses the key that getFakeId builds from fakeMaxId, which lies
	 * after every id of the CTS.
	 */
	@Override
	public List<CDSId> listCDSbyCTS(CTS cts, CDSId startId, boolean includeStart, CDSId stopId, boolean includeStop,
			int fetchNum) throws CDSException
	{
		ArrayList<CDSId> cdsIds = new ArrayList<CDSId>();
		Filter ctsnameFilter = new SingleColumnValueFilter(
                HBaseTableFactory.CDS_Cf.SYSTEM.bytes, HBaseTableFactory.CDS_Col.CTS_NAME.bytes,
                CompareFilter.CompareOp.EQUAL,
                Bytes.toBytes(cts.getCTSName().toString()));
		
		CDSId fakeMinId = idGenerator.newCDSId(cts, "00000000-0000-0000-0000-000000000000");
    	CDSId fakeMaxId = idGenerator.newCDSId(cts, "ffffffff-ffff-ffff-ffff-fffffffffffg");
		
		Scan scan = new Scan();
		scan.setCaching(500);
		if (startId != null)
        {
            byte[] startKeyBytes = startId.toBytes();
            if (includeStart)
            {
                scan.setStartRow(startKeyBytes);
            }else
            {
                try
                {
                    // An exclusive start becomes the incremented key, which lies past startId. If
                    // incrementing throws, the original key is used and startId is included.
                    startKeyBytes = getIncrementBytes(startKeyBytes);
                } catch (IOException e)
                {
                    log.warn("failed to increment stopIdBytes");
                }
                scan.setStartRow(startKeyBytes);
            }
        }
        else
        {
            scan.setStartRow(Bytes.toBytes(fakeMinId.toString()));
        }
        if (stopId != null)
        {
            byte[] stopKeyBytes = stopId.toBytes();
            if (includeStop)
            {
                try
                {
                    // HBase stop rows are exclusive, so an inclusive stop is moved past stopId by
                    // incrementing it.
                    stopKeyBytes = getIncrementBytes(stopKeyBytes);
                } catch (IOException e)
                {
                    log.warn("failed to increment stopIdBytes");
                }
                scan.setStopRow(stopKeyBytes);
            }
            else
            {
                scan.setStopRow(stopKeyBytes);
            }
        }
        else
        {
            scan.setStopRow(Bytes.toBytes(getFakeId(fakeMaxId.toString())));
        }
		scan.setFilter(ctsnameFilter);
		scan.addColumn(SYSTEM_COLUMN_FAMILY_BYTES, CTS_NAME_COLUMN_BYTES);
		
		ResultScanner scanner = null;
		
		try {
			scanner = cds_table.getScanner(scan);
			Result result = scanner.next();
			byte[] cdsId_bytes;
			int count = 0;
			while(result != null)
			{
				cdsId_bytes = result.getRow();
				cdsIds.add(idGenerator.fromBytes(cdsId_bytes));
				count ++;
				// A fetchNum of 0 means no limit, so the scan runs to the stop row.
				if (fetchNum != 0 && count >= fetchNum)
				{
					break;
				}
				result = scanner.next();
			} 
		} catch (IOException e) {
			throw new CDSException("Error occured while listing cds with cts: " + cts.getCTSName().toString(), e);
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return cdsIds;
	}

	/**
	 * Groups the ids of every row of the CTS by the bind address of the region server hosting that
	 * row, looking the location up once per row.
	 */
	@Override
	public Map<String, List<CDSId>> getRegionCDS(CTS cts) throws CDSException {
		Map<String, List<CDSId>> region_cdsId_map = new HashMap<String, List<CDSId>> ();
		
		Filter ctsnameFilter = new SingleColumnValueFilter(
                HBaseTableFactory.CDS_Cf.SYSTEM.bytes, HBaseTableFactory.CDS_Col.CTS_NAME.bytes,
                CompareFilter.CompareOp.EQUAL,
                Bytes.toBytes(cts.getCTSName().toString()));
		
		CDSId fakeMinId = idGenerator.newCDSId(cts, "00000000-0000-0000-0000-000000000000");
    	CDSId fakeMaxId = idGenerator.newCDSId(cts, "ffffffff-ffff-ffff-ffff-fffffffffffg");
		
		Scan scan = new Scan();
		scan.setCaching(500);
		scan.setStartRow(Bytes.toBytes(fakeMinId.toString()));
		scan.setStopRow(Bytes.toBytes(getFakeId(fakeMaxId.toString())));
		scan.setFilter(ctsnameFilter);
		scan.addColumn(SYSTEM_COLUMN_FAMILY_BYTES, CTS_NAME_COLUMN_BYTES);
		
		ResultScanner scanner = null;
		
		try {
			scanner = cds_table.getScanner(scan);
			Result result = scanner.next();
			byte[] row;
			while(result != null)
			{
				row = result.getRow();
				String regionLocation = cds_table.getRegionLocation(row).getServerAddress().getBindAddress();
				if( !region_cdsId_map.containsKey(regionLocation))
				{
					List<CDSId> region_cdsIds = new ArrayList<CDSId>();
					region_cdsId_map.put(regionLocation, region_cdsIds);
				}
				region_cdsId_map.get(regionLocation).add(idGenerator.fromBytes(row));
				result = scanner.next();
			} 
		} catch (IOException e) {
			throw new CDSException("Error occured while get cds regions: " + cts.getCTSName().toString(), e);
		}finally{
			if(scanner != null)
				scanner.close();
		}
		return region_cdsId_map;
	}
    
    /**
     * Maps each region server's bind address to the start and end keys of the regions it hosts,
     * each as a two-element array [start, end]. A table reported with no regions throws, wrapped
     * as CDSException.
     */
    @Override
    public Map<String, List<byte[][]>> getRegionStartEndKeys()
        throws CDSException
    {
        Map<String, List<byte[][]>> regionStartEndKeys = new HashMap<String, List<byte[][]>> ();

        try{
            org.apache.hadoop.hbase.util.Pair<byte[][], byte[][]> keys =
                cds_table.getStartEndKeys();
            if ((keys == null) || (keys.getFirst() == null) || (keys.getFirst().length == 0))
            {
                throw new IOException("Expectin at least one region!");
            }
            for (int i = 0; i < keys.getFirst().length; i++)
            {
                byte [][] startEndKeys = new byte[2][];
                startEndKeys[0] = keys.getFirst()[i];
                startEndKeys[1] = keys.getSecond()[i];
                String regionLocation = cds_table.getRegionLocation(keys.getFirst()[i]).getServerAddress().getBindAddress();
                if (!regionStartEndKeys.containsKey(regionLocation))
                {
                    ArrayList<byte[][]> startEndKeyList = new ArrayList<byte[][]>();
                    startEndKeyList.add(startEndKeys);
                    regionStartEndKeys.put(regionLocation, startEndKeyList);
                }else
                {
                    regionStartEndKeys.get(regionLocation).add(startEndKeys);
                }
            }
        }catch (IOException e)
        {
            throw new CDSException("Error occured while get cds regions.", e);
        }
        return  regionStartEndKeys;
    }
    
    /**
     * Opens a scanner over one region's part of the CTS key range for batch tasks, optionally
     * filtering on the batch version cell. The scanner is wrapped in a UDMSResultScanner that
     * decodes rows with the id generator, type manager and blob manager.
     */
    @Override
    public UDMSResultScanner getRegionCDSbyCTS(QName cts_name, byte[] startKey, byte[] endKey, String batchTaskVersion)
        throws IOException
    {
    	String ctsName = cts_name.toString();
    	CDSId fakeId = idGenerator.newCDSId(ctsName);
    	
    	String fakeMinIdStr = "UDMS." + cts_name + "_00000000-0000-0000-0000-000000000000";
    	String fakeMaxIdStr = "UDMS." + cts_name + "_ffffffff-ffff-ffff-ffff-fffffffffffg";
    	
    	Scan scan = new Scan();
        scan.setCaching(500);
        // The start row falls back to the id from newCDSId(ctsName). An empty startKey uses
        // fakeMinIdStr instead; a startKey whose id string starts with that id is used as is; any
        // other startKey leaves the fallback in place.
        scan.setStartRow(Bytes.toBytes(fakeId.toString()));
        if (startKey == null || startKey.length == 0)
        {
        	scan.setStartRow(Bytes.toBytes(fakeMinIdStr));
        }
        else
        {
        	String startId = idGenerator.fromBytes(startKey).toString();
        	if(startId.indexOf(fakeId.toString()) == 0)
        	{
        		scan.setStartRow(startKey);
        	}
        }
        if (endKey == null || endKey.length == 0)
        {
        	scan.setStopRow(Bytes.toBytes(fakeMaxIdStr));
        }
        else
        {
        	// A non-empty end key is used unchanged, and this scan has no CTS name filter.
        	scan.setStopRow(endKey);
        }
        
        log.info("getRegionCDSbyCTS batchTaskVersion: " + batchTaskVersion);
        if (batchTaskVersion != null)
        {
            // Rows are filtered on HISTORY:BatchTaskVersion, the cell update writes when given a
            // batch version, compared with LESS against this version.
            Filter versionFilter = new SingleColumnValueFilter(HBaseTableFactory.CDS_Cf.HISTORY.bytes,
                BATCH_TASK_VERSION_COLUMN_BYTES,CompareFilter.CompareOp.LESS,
                Bytes.toBytes(batchTaskVersion));
            
            scan.setFilter(versionFilter);
        }
        
        ResultScanner resultScanner = null;


        // Tries getScanner up to SCANNER_RETRY_TIME times, with no pause between attempts. After
        // the last failure, the final exception's message is rethrown in a new IOException.
        int retries = 0;
        IOException exception = null;
        while (true)
        {
            try
            {
                resultScanner = cds_table.getScanner(scan);
                break;
            } catch (IOException e)
            {
                exception = e;
                log.warn("Exception cauth when getting scanner from hbase: " + e.getMessage() +
                    " about to retry, already retry " + retries +" times.");
                if (++retries < UDMSConstants.SCANNER_RETRY_TIME)
                {
                    continue;
                }else
                {
                    break;
                }
            }
        }
        
        if (resultScanner != null){
            return new UDMSResultScanner(resultScanner, idGenerator, typeManager, blobManager);
        }else
        {
            throw new IOException("failed getting scanner after retries, " + exception.getMessage());
        }
    }
    
    /**
     * Always returns false and has no other effect.
     */
    @Override
    public boolean endCollectionCounter(String counterId)
    {
    	// Do nothing!!
    	return false;
    }
    
    /**
     * Scans every row of the CTS and runs delete on each with the same featureNames and
     * transaction, so a null list removes whole rows. Rows that vanish before their turn are
     * logged and skipped. Any other failure stops the scan and propagates, leaving the rows
     * already processed changed.
     */
    @Override
	public void deleteFeaturesOnCTS(CTS cts, List<String> featureNames,
			Transaction trx) throws CDSException, IllegalFeatureValueException, CDSLockedException
    {
    	Filter ctsnameFilter = new SingleColumnValueFilter(
                HBaseTableFactory.CDS_Cf.SYSTEM.bytes, HBaseTableFactory.CDS_Col.CTS_NAME.bytes,
                CompareFilter.CompareOp.EQUAL,
                Bytes.toBytes(cts.getCTSName().toString()));
		
		CDSId fakeMinId = idGenerator.newCDSId(cts, "00000000-0000-0000-0000-000000000000");
    	CDSId fakeMaxId = idGenerator.newCDSId(cts, "ffffffff-ffff-ffff-ffff-fffffffffffg");
		
		Scan scan = new Scan();
		scan.setCaching(500);
		scan.setStartRow(Bytes.toBytes(fakeMinId.toString()));
		scan.setStopRow(Bytes.toBytes(getFakeId(fakeMaxId.toString())));
		scan.setFilter(ctsnameFilter);
		scan.addColumn(SYSTEM_COLUMN_FAMILY_BYTES, CTS_NAME_COLUMN_BYTES);
		
		ResultScanner scanner = null;
		
		try {
			scanner = cds_table.getScanner(scan);
			Result result = scanner.next();
			byte[] row;
			while(result != null)
			{
				row = result.getRow();
                CDSId cdsId = idGenerator.fromBytes(row);
                try
                {
                    delete(cdsId, featureNames, trx);
                } catch (CDSNotFoundException e)
                {
                    log.debug(e.getMessage());
                }
				result = scanner.next();
			} 
		} catch (IOException e) {
			throw new CDSException("Error occured while get cds regions: " + cts.getCTSName().toString(), e);
		}finally{
			if(scanner != null)
				scanner.close();
		}
	}
    
    /**
     * Counts rows in the CTS key range that hold a SYSTEM:CTS_NAME cell, with no filter on the
     * stored name. It pulls 10000 results per call until a call returns fewer; for 25000 rows the
     * calls return 10000, 10000 and 5000, so the count is 25000.
     */
    public int countCDSByCTS(CTS cts) throws CDSException
    {
        CDSId fakeMinId = idGenerator.newCDSId(cts, "");
        CDSId fakeMaxId = idGenerator.newCDSId(cts, "ffffffff-ffff-ffff-ffff-fffffffffffg");
        
        Scan scan = new Scan();
        scan.setCaching(30000);
        scan.setStartRow(Bytes.toBytes(fakeMinId.toString()));
        scan.setStopRow(Bytes.toBytes(getFakeId(fakeMaxId.toString())));
        scan.addColumn(SYSTEM_COLUMN_FAMILY_BYTES, CTS_NAME_COLUMN_BYTES);
        
        int count = 0;
        int num=10000;
        ResultScanner scanner = null;
        try
        {
            scanner = cds_table.getScanner(scan);
            Result[] results = null;
            
            do {
            	results = null;
				results = scanner.next(num);
				if (results != null)
				{
					count += results.length;
				}
				
			} while (results.length == num);
        } catch (IOException e)
        {
            throw new CDSException("Error occured while get cds regions: " + cts.getCTSName().toString(), e);
        }finally
        {
            if(scanner != null)
                scanner.close();
        }
        return count;
    }
}
