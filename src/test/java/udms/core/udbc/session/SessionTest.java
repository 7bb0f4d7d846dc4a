package udms.core.udbc.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.server.ServerBeansContainer;
import udms.core.udbc.server.exception.CursorNotFoundException;
import udms.core.udbc.server.impl.ULProcessorImpl;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;
import udms.core.udbc.session.impl.SessionManagerImpl;

public class SessionTest {

	@BeforeClass
	public static void beans() {
		ServerBeansContainer.initialize("conf/test.xml");
	}

	@Test
	public void idleSessionExpiresOnceThenIsUnknown() throws Exception {
		SessionManagerImpl sm = new SessionManagerImpl(ServerBeansContainer.getRepository(),
				ServerBeansContainer.getTaskManager(), ServerBeansContainer.getSearchEngine(), 1);
		UUID id = sm.newSession("admin");
		for (int i = 0; i < 150 && sm.getSessionNumber() > 0; i++)
			Thread.sleep(100);
		try {
			sm.getSession(id);
			fail("the session did not expire");
		} catch (SessionExpiredException e) {
			assertEquals(id, e.getSessionId());
		}
		try {
			sm.getSession(id);
			fail("an expired session is reported twice");
		} catch (SessionNotFoundException e) {
		}
		// a client closing it afterwards
		sm.destorySession(id);
	}

	@Test(expected = CursorNotFoundException.class)
	public void unknownCursorIsReported() throws Exception {
		UUID id = ServerBeansContainer.getSessionManager().newSession("admin");
		ULProcessorImpl.instance.fetch(id, UUID.randomUUID(), 1);
	}
}
