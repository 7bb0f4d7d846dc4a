/*
 * Implements ULClient on the server-side singletons ULProcessorImpl.instance and
 * ConnectionImpl.instance. It opens an admin session while the object is built, and its statement
 * methods return null, close does nothing, and isClosed returns false.
 */
package udms.core.udbc.client.impl;

import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;

import udms.core.security.accesscontrol.exception.LoginException;
import udms.core.security.accesscontrol.exception.RoleNotExistException;
import udms.core.udbc.client.api.PreparedStatement;
import udms.core.udbc.client.api.Statement;
import udms.core.udbc.client.api.ULClient;
import udms.core.udbc.server.api.Connection;
import udms.core.udbc.server.api.ULProcessor;
import udms.core.udbc.server.impl.ConnectionImpl;
import udms.core.udbc.server.impl.ULProcessorImpl;
import udms.core.utils.PropertyReader;

public class ULClientTest implements ULClient {

    static Logger logger=Logger.getLogger(ULClientTest.class);
    
    private ULProcessor ulProcessorAgent = ULProcessorImpl.instance;

    private Connection connectionAgent = ConnectionImpl.instance;
    
    /**
     * Field initializers run as part of the constructor, so an IOException, RoleNotExistException
     * or LoginException thrown by open reaches the caller of new ULClientTest().
     */
    private UUID sessionId = connectionAgent.open("admin", PropertyReader.getProperty("udms.AdminPassword"));
    
    /**
     * The constructor declares open's checked exceptions only because of the field initializer
     * above.
     */
    public ULClientTest() throws IOException, RoleNotExistException, LoginException {
        
        
    }

    @Override
    public Statement createStatement() {
        
        return null;
    }

    @Override
    public void close() {

    }

    @Override
    public boolean isClosed() {

        return false;
    }
  

    @Override
    public PreparedStatement prepareStatement(String preusql) {

        return null;
    }

}
