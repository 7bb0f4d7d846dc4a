/*
 * The constructor initializes the server container from conf/test.xml before fetching the access
 * control and session managers from it.
 */
package udms.core.security.accesscontrol;

import java.io.IOException;

import udms.core.server.ServerBeansContainer;
import udms.core.udbc.session.api.SessionManager;
import udms.core.utils.HBaseTableFactory;

public class TestAccessControlManager {
	private SessionManager sessionManager;
	private HBaseTableFactory factory;
	private AccessControlManager acm;
	
	public TestAccessControlManager() throws IOException {
	
		ServerBeansContainer.initialize("conf/test.xml");
		acm = ServerBeansContainer.getAccessControlManager();
		sessionManager = ServerBeansContainer.getSessionManager();
		
	}
}
