/*
 * Declares the store of query results. Both addCursor forms register a result, one from an input
 * stream with a CTS and collection sets, the other from a built Cursor, and return the UUID that
 * getCursor and deleteCursor later take.
 */
package udms.core.udbc.server.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import udms.core.repository.api.CTS;
import udms.core.security.accesscontrol.exception.NoPermissionException;
import udms.core.udbc.server.exception.CursorNotFoundException;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;

/**
 *
 * 返回结果缓存
 * 
 */
public interface CursorManager {

    public void close();

    public UUID addCursor(InputStream inputStream, CTS cts, List<String> collectionsets) 
            throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException;

    /**
     * Declares the same session, permission and IO exceptions as the stream form above.
     */
    public UUID addCursor(Cursor resultCursor) 
            throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException;
        
    public void deleteCursor(UUID cursorId) throws CursorNotFoundException;

    public Cursor getCursor(UUID cursorId);
    
    public void setTransactionId(String transactionId);

}
