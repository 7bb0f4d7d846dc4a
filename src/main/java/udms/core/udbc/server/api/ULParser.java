/*
 * Declares the query parser that turns UL statement text into calls on the UL module. Statements
 * come in two steps: preSelect, preInsert and preUpdate come before executeQuery, insert and
 * updateCDS. Unlike ULProcessor, none of these methods takes a session id. Most methods declare
 * ParseException together with plain Exception, so callers must catch Exception anyway.
 */
package udms.core.udbc.server.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import udms.core.plugins.api.PluginInfo;
import udms.core.plugins.exception.PluginInfoException;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.repository.api.Blob;
import udms.core.repository.api.CDSId;
import udms.core.search.api.ResultList;
import udms.core.security.accesscontrol.exception.NoPermissionException;
import udms.core.udbc.client.impl.UDBCBlobName;
import udms.core.udbc.client.impl.UDBCModelDefinition;
import udms.core.udbc.server.impl.ParseException;
import udms.core.udbc.server.impl.UDMSWrapper;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;

/**
 *
 * 解析查询，解析特定查询后调用ul模块中函数
 * 
 */
public interface ULParser {

    /**
     * Returns a UUID for the prepared text and declares no checked exceptions.
     */
    public UUID prepareStatement(String presql);

    public List<String> preSelect(String sql) throws ParseException, Exception;
    
    /**
     * preQuery是将.br换成cdsname、（.?.），去掉rawon;
     * query是动态分配内存执行;
     */
    public ResultList executeQuery(String sql) throws ParseException, Exception;

    /**
     * Returns an int count from the update.
     */
    public int executeUpdate(String sql) throws ParseException, Exception;

    /**
     *
     * preInsert对于range to as b 和 set 方式分别填写相应的feature。
     * insert为了处理br。
     * 
     */
    public Map<Integer, List<String>> preInsert(
            String sql, Map<String, String> stream) 
            throws ParseException;

    /**
     * The Integer keys of blobMap have the same type as the keys of the map returned by preInsert,
     * and the new CDS is identified by the returned CDSId.
     */
    public CDSId insert(String sql, Map<String, String> streamMap, 
            Map<Integer, List<Blob>> blobMap) 
            throws ParseException, Exception;

    /**
     * Returns the same map shape as preInsert, before updateCDS is called with the blobs.
     */
    public Map<Integer, List<String>> preUpdate(String sql) throws ParseException, Exception;
    
    public int updateCDS(
            String sql, Map<Integer, List<Blob>> blobMap) 
            throws ParseException, Exception;
    
    /**
     * Returns a UDBCBlobName, while exportXml returns a UDBCModelDefinition for the statement.
     */
    public UDBCBlobName getBlob(String sql) throws ParseException, Exception;
    
    public UDBCModelDefinition exportXml(String sql) throws ParseException, Exception;
    
    /**
     * Takes the plugin description both as a PluginInfo object and as raw bytes.
     */
    public void addPlugin(PluginInfo info, byte[] infoByte)
            throws SessionExpiredException, SessionNotFoundException, PluginPoolException, 
            PluginInfoException, IOException, NoPermissionException;
    
    /**
     * Takes named input streams, the reverse direction of exportXml.
     */
    public void importXml(Map<String, InputStream> streams)
            throws Exception ;
    
    public String executeShow(String bql)
            throws ParseException, Exception;
    
    /**
     * Gives access to the UDMSWrapper the parser works through.
     */
    public UDMSWrapper getUdmsWrapper();
}
