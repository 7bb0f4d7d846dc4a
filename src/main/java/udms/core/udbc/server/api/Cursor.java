/*
 * Declares a query result that is held on the server under a UUID and read in pages. fetch returns
 * rows as lists of objects, and setPosition, setFetchSize, isLast and getSize control paging. The
 * setters attach the CTS, repository, search engine, SQL text and session. It extends
 * Serializable.
 */
package udms.core.udbc.server.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.Repository;
import udms.core.search.api.SearchEngine;

/**
 *
 * ULProcessor中executeQuery()返回的成功消息，CTS查询结果，SEARCH查询结果，REPORT中所有to的查询结果
 * 
 */
public interface Cursor extends Serializable{

    public List<List<Object>> fetch(int rows);
    
    public UUID getCursorId();
    
    public void close();
    
    public boolean isLast();
    
    public void setPosition(int position);
    
    public int getSize();
    
    public Map<String, FeatureType> getFeatures();
    
    public void setCTS(CTS cts);
    
    public CTS getCTS();
    
    public void setFetchSize(int fetchSize);
    
    public int getFetchSize();
    
    public void setCursorId(UUID cursorId);
    
    public void setSql(String sql);
    
    public String getSql();
    
    public void setRepository(Repository repository);
    
    public void setSearchEngine(SearchEngine searchEngine);
    
    public void setSessionId(UUID sessionId);
    
}
