/*
 * Declares the server-side entry point for UL requests. Every method except close takes a session
 * UUID first; as the Connection interface says, that id comes from logging in. A query runs
 * through executeQuery or the prepare methods. It can return a cursor id, which the cursor methods
 * then use to page, size, reposition and delete the result. Other groups list and read namespaces,
 * CTS, feature types, definitions and plugins, and control transactions. Many methods declare
 * plain Exception next to narrower types, so callers must handle Exception.
 */
package udms.core.udbc.server.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import udms.core.log.exception.NullTransactionException;
import udms.core.log.exception.TransactionCommitFailException;
import udms.core.log.exception.TransactionException;
import udms.core.log.exception.TransactionIdAssignException;
import udms.core.log.exception.TransactionRollbackFailException;
import udms.core.plugins.api.PluginInfo;
import udms.core.plugins.exception.PluginInfoException;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.monitor.CollectionCounter;
import udms.core.repository.api.Blob;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.security.accesscontrol.exception.NoPermissionException;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.udbc.client.exception.TokenMgrException;
import udms.core.udbc.client.impl.UDBCBlobName;
import udms.core.udbc.client.impl.UDBCModelDefinition;
import udms.core.udbc.server.exception.CursorNotFoundException;
import udms.core.udbc.server.impl.CursorIdOrPrimitiveValueList;
import udms.core.udbc.server.impl.ParseException;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;

public interface ULProcessor {

    /**
     * Returns a UUID for the prepared text; like the other parsing methods here it also declares
     * TokenMgrException.
     */
    public UUID prepareStatement(UUID sessionId, String presql) 
            throws SessionExpiredException, SessionNotFoundException, TokenMgrException;

    /**
     * blobMap here is keyed by String, while insert and updateCDS take blobs keyed by Integer. The
     * result is a CursorIdOrPrimitiveValueList.
     */
    public CursorIdOrPrimitiveValueList executeQuery(
            UUID sessionId, String sql, Map<String, Blob> blobMap)
            throws NameSpaceNotFoundException, CTSNotFoundException, 
            FeatureNameNotFoundException, BlobException, 
            IllegalFeatureValueException, InvalidCDSException, 
            FeatureTypeNotFoundException, TypeException, 
            CDSException, IOException, CDSLockedException, ParseException, 
            Exception, TokenMgrException;

    public int executeUpdate(UUID sessionId, String sql)
            throws ParseException, Exception;


    /**
     * Unlike ULParser.preInsert, this form takes no stream map.
     */
    public Map<Integer, List<String>> preInsert(UUID sessionId, String sql) 
            throws ParseException, SessionExpiredException, 
            SessionNotFoundException, TokenMgrException;
    
    public List<String> preSelect(UUID sessionId, String sql) 
            throws ParseException, SessionExpiredException, SessionNotFoundException, 
            Exception, TokenMgrException;

    /**
     * The Integer-keyed blobMap matches the key type of the map returned by preInsert.
     */
    public CDSId insert(UUID sessionId, String sql, Map<Integer, List<Blob>> blobMap) 
            throws BlobException, IOException, ParseException, Exception, TokenMgrException;
    
    /**
     * Resolves a blob name from a statement; the getBlob overload with name and type returns the
     * Blob objects themselves.
     */
    public UDBCBlobName getBlob(UUID sessionId, String sql)
            throws ParseException, Exception, TokenMgrException;
    
    public UDBCModelDefinition exportXML(UUID sessionId, String sql)
            throws ParseException, Exception, TokenMgrException;
    
    public void addPlugin(UUID sessionId, PluginInfo info, byte[] infoByte)
            throws SessionExpiredException, SessionNotFoundException, PluginPoolException, 
            PluginInfoException, IOException, NoPermissionException, TokenMgrException;
    
    /**
     * Takes named input streams, the reverse of exportXML above.
     */
    public void importXML(UUID sessionId, Map<String, InputStream> modelMap)
            throws SessionExpiredException, SessionNotFoundException, Exception, TokenMgrException;

    /**
     * udmsClient.prepare("show xml");
     * udmsClient.executeShow("");
     */
    public String executeShow(UUID sessionId, String sql)
            throws ParseException, Exception, TokenMgrException;
    
    /**
     * The name is spelled as it stands; it takes a cursor id and a list of strings and returns a
     * UUID, declaring only TokenMgrException.
     */
    public UUID executePreapareQuery(UUID sessionId, UUID cursorId, List<String> exception) throws TokenMgrException;
    
    /**
     * The cursor methods from here to getCursorSize each take the cursor UUID and declare
     * CursorNotFoundException besides the session exceptions.
     */
    public void deleteCursor(UUID sessionId, UUID cursorId)
            throws CursorNotFoundException, SessionExpiredException, SessionNotFoundException;
     
    /**
     * fetch additionally declares FeatureNameExistsException and returns rows as lists of objects,
     * the same shape as Cursor.fetch.
     */
    public List<List<Object>> fetch(UUID sessionId, UUID cursorId, int fetchSize)
            throws CursorNotFoundException, SessionExpiredException, SessionNotFoundException, FeatureNameExistsException;
    
    public boolean isCursorLast(UUID sessionId, UUID cursorId)
            throws CursorNotFoundException, SessionExpiredException, SessionNotFoundException;

    public void setCursorPosition(UUID sessionId, UUID cursorId, int position)
            throws CursorNotFoundException, SessionExpiredException, SessionNotFoundException;

    
    public int getCursorSize(UUID sessionId, UUID cursorId)
            throws CursorNotFoundException, SessionExpiredException, SessionNotFoundException;

    /**
     * Returns the same feature-name to FeatureType map type as Cursor.getFeatures, and declares
     * only the session exceptions.
     */
    public Map<String, FeatureType> getCTSFeature(UUID sessionId, UUID cursorId)
            throws SessionExpiredException, SessionNotFoundException;
    
    public Map<Integer, List<String>> preUpdate(UUID sessionId, String sql) 
            throws ParseException, Exception, TokenMgrException;
    /**
     * 不支持自动事务，需要用户包装update和commit与rollback
     */
    public int updateCDS(UUID sessionId, String sql, Map<Integer, List<Blob>> blobMap) 
            throws BlobException, IOException, ParseException, Exception, TokenMgrException;
    
    /**
     * Overload chosen by its three parameters; it looks blobs up by name and type rather than by
     * statement.
     */
    public List<Blob> getBlob(UUID sessionId, String name, String type) throws Exception;
    
    /**
     * 获得namespace
     */
    public List<String> listNamespace(UUID sessionId) throws SessionExpiredException, SessionNotFoundException;
    
    /**
     * 获得该namespace下的CTSDefinition
     */
    public List<QName> listCTS(UUID sessionId, String namespace)
            throws NameSpaceNotFoundException, SessionExpiredException, SessionNotFoundException;
    
    /**
     * Like listCTS, takes a namespace string and returns QNames, the key type getCTS and
     * getFeatureType accept.
     */
    public List<QName> listFeatureType(UUID sessionId, String namespace)
            throws NameSpaceNotFoundException, SessionExpiredException, SessionNotFoundException;
    /**
     * prototype
     */
    public List<Definition> listAnalysisDefinition(UUID sessionId) 
            throws TaskModelException, DefinitionException, SessionExpiredException, SessionNotFoundException;
    /**
     * Index counterpart of listAnalysisDefinition, with the same exceptions.
     */
    public List<Definition> listIndexDefinition(UUID sessionId) 
            throws TaskModelException, DefinitionException, SessionExpiredException, SessionNotFoundException;
    
    /**
     * pluginInfo
     */
    public List<PluginInfo> listAnalysisPlugin(UUID sessionId) throws SessionExpiredException, SessionNotFoundException;
    /**
     * Index counterpart of listAnalysisPlugin.
     */
    public List<PluginInfo> listIndexPlugin(UUID sessionId) throws SessionExpiredException, SessionNotFoundException;
    
    /**
     * get prototype
     */
    public CTS getCTS(UUID sessionId, QName qname)
            throws NameSpaceNotFoundException, CTSNotFoundException, 
            IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException;
    
    public FeatureType getFeatureType(UUID sessionId, QName qname)
            throws NameSpaceNotFoundException, FeatureTypeNotFoundException, SessionExpiredException, SessionNotFoundException;

    /**
     * Looks up a CDS by its name string rather than by QName, and declares the lock, store and
     * type exceptions of reading it.
     */
    public CDS getCDS(UUID sessionId, String cdsName)
            throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException, 
            CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException, 
            IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException;
    
    /**
     * transaction
     */
    public void beginTransaction(UUID sessionId)
            throws TransactionIdAssignException ,TransactionException
            , SessionExpiredException, SessionNotFoundException;

    /**
     * Declares TransactionCommitFailException and NullTransactionException, while rollback
     * declares TransactionRollbackFailException and the same NullTransactionException.
     */
    public void commit(UUID sessionId)
            throws TransactionCommitFailException, SessionExpiredException
            , SessionNotFoundException, NullTransactionException;

    public void rollback(UUID sessionId)
            throws TransactionRollbackFailException, SessionExpiredException
            , SessionNotFoundException, NullTransactionException;
    
    /**
     * prototype
     */
    public Definition getAnalysisDefinition(UUID sessionId, String name)
            throws DefinitionNotFoundException, DefinitionException, IOException, 
            SessionExpiredException, SessionNotFoundException, NoPermissionException;
    /**
     * Index counterpart of getAnalysisDefinition, with the same exceptions.
     */
    public Definition getIndexDefinition(UUID sessionId, String name)
            throws DefinitionNotFoundException, DefinitionException, IOException, 
            SessionExpiredException, SessionNotFoundException, NoPermissionException;
    
    /**
     * status
     */
    public List<String> getCTSDefinition(UUID sessionId, QName name) 
            throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException;
    
    /**
     * Returns the state of a definition, looked up by name, as a String.
     */
    public String getDefinitionState(UUID sessionId, String name) 
            throws DefinitionNotFoundException, IOException, 
            SessionExpiredException, SessionNotFoundException, NoPermissionException;
    
    /**
     * Index counterpart of getAnalysisPluginInfo below; both look a plugin up by name.
     */
    public PluginInfo getIndexPluginInfo(UUID sessionId, String name)
            throws PluginPoolException, IOException, SessionExpiredException, 
            SessionNotFoundException, NoPermissionException;
    
    public PluginInfo getAnalysisPluginInfo(UUID sessionId, String name)
            throws PluginPoolException, IOException
            , SessionExpiredException, SessionNotFoundException, NoPermissionException;
    
    /**
     * Returns CollectionCounter values keyed by String for the CTS named by ctsName.
     */
    public Map<String, CollectionCounter> getTaskCounter(UUID sessionId, QName ctsName)
           throws IOException, SessionExpiredException, SessionNotFoundException;
    /**
     * The only method without a session id.
     */
    public void close();
}
