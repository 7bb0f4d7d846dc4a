/*
 * Builds, once per class, a server from the test configuration, an admin session, a namespace Test
 * with a String feature type, and a CTS TestCTS that holds one feature named feature. It then
 * creates 21 CDS records of that CTS. init queries TestCTS and wraps the cursor in one static
 * result set that testNext, testRelative, testAbsolute and getResultSetSize all use, so each test
 * starts wherever the previous one left the cursor. testClose opens and closes a result set of its
 * own. clean removes the records, CTS, feature type and namespace in the reverse of the order init
 * created them.
 */
package udms.core.udbc.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.repository.api.Blob;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.ValueType;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.CTSRelianceException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeExistsException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.FeatureTypeRelianceException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceExistsException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.NameSpaceRelianceException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.server.ServerBeansContainer;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.udbc.client.api.ResultSet;
import udms.core.udbc.client.impl.ResultSetImpl;
import udms.core.udbc.server.api.CursorManager;
import udms.core.udbc.server.api.ULProcessor;
import udms.core.udbc.server.impl.CursorIdOrPrimitiveValueList;
import udms.core.udbc.server.impl.ULProcessorImpl;
import udms.core.udbc.session.api.SessionManager;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;

public class ResultSetTest {
	private static CursorManager cursorManager;
	/**
	 * Shared by every test method; its cursor position and fetch size carry over between tests.
	 */
	private static ResultSet resultSet;
	/**
	 * Session opened in init; every query and result set in this class runs under it.
	 */
	private static UUID sessionId;
	static Logger logger = Logger.getLogger(ResultSetTest.class);

	static TypeManager typeManager;
	static Repository repository;

	@BeforeClass
	public static void init() throws SessionExpiredException,
			SessionNotFoundException, PrimitiveValueTypeNotFoundException,
			NameSpaceExistsException, TypeException, IllegalNameException,
			NameSpaceNotFoundException, FeatureTypeExistsException,
			CTSNotFoundException, CTSExistsException,
			FeatureTypeNotFoundException, InvalidCDSException, BlobException,
			CDSException, IllegalFeatureValueException, CDSLockedException,
			FeatureNameExistsException, FeatureNameNotFoundException, Exception {
		// Must come first: the session manager, repository and type manager below all come from
		// this container.
		ServerBeansContainer.initialize("./conf/test.xml");

		SessionManager sessionManager = ServerBeansContainer.getSessionManager();
		ULProcessor uLProcessor = ULProcessorImpl.instance;

		sessionId = sessionManager.newSession("admin");

		cursorManager = sessionManager.getSession(sessionId).getCursorManager();

		repository = ServerBeansContainer.getRepository();
		typeManager = repository.getTypeManager();

		ValueType valueType = typeManager.getValueType("String", false, false);

		// 创建特征类型
		typeManager.createNameSpace("Test");
		FeatureType fFeatureType = typeManager.newFeatureType(new QName("Test",
				"String"), valueType);
		typeManager.createFeatureType(fFeatureType);

		CTS cts = typeManager.newCTS(new QName("Test", "TestCTS"));
		cts.addFeature("feature", fFeatureType);
		// Keeps the CTS returned by createCTS; that instance is attached to each record and handed
		// to the result set.
		cts = typeManager.createCTS(cts);

		List<CDSId> result = new ArrayList<CDSId>();

		// Creates 21 records, each with feature set to the same text; getResultSetSize expects
		// exactly this count.
		for (int i = 0; i < 21; i++) {
			CDS cds = repository.newCDS();
			cds.setCTS(cts);
			cds.setFeature("feature", "testest");
			cds = repository.create(cds, null, null);
			result.add(cds.getId());
		}
		// As StatementImpl builds a result set from a query.
		CursorIdOrPrimitiveValueList rows = uLProcessor.executeQuery(sessionId, "select from Test:TestCTS", new HashMap<String, Blob>());
		// Fetch size 10 is only the initial value; the tests change it with setFetchSize before
		// moving the cursor.
		resultSet = new ResultSetImpl(sessionId, rows.cursorId, 10, uLProcessor, cts, rows.featureNames);
	}

	@Test
	public void testNext() throws FeatureNameExistsException,
			SessionExpiredException, SessionNotFoundException {
		resultSet.setFetchSize(10);
		int i = 0;
		Assert.assertEquals(10, resultSet.getFetchSize());
		// Reads five rows: on the sixth pass next() has already advanced before i > 4 breaks, so
		// the cursor is left on the sixth row.
		while (resultSet.next()) {
			if (i > 4)
				break;
			i++;
			CDS cds = resultSet.getCDS();
			logger.info(cds.getId());
		}
	}

	@Test
	public void getResultSetSize() {
		Assert.assertEquals(21, resultSet.getResultSize());
	}

	@Test
	public void testRelative() throws FeatureNameExistsException,
			SessionExpiredException, SessionNotFoundException {
		resultSet.setFetchSize(7);
		try {
			// A failure to move is only logged, so the lines below run from wherever the cursor
			// stands.
			resultSet.relative(11);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

		logger.info(resultSet.getCDS().getId());

		int i = 1;
		while (resultSet.next()) {
			i++;
			CDS cds = resultSet.getCDS();
			logger.info(cds.getId());
		}
		// Holds when the cursor starts on the sixth row, where testNext leaves it: relative(11)
		// lands on the seventeenth row, next() then reaches the 18th to 21st, and i goes from 1 to
		// 5.
		Assert.assertEquals(5, i);
	}

	@Test
	public void testAbsolute() throws FeatureNameExistsException,
			SessionExpiredException, SessionNotFoundException {

		resultSet.setFetchSize(7);
		try {
			// absolute jumps regardless of the earlier position, so this part does not depend on
			// the other tests.
			resultSet.absolute(2);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		logger.info("absolute2:");
		int i = 1;
		logger.info(resultSet.getCDS().getId());
		while (resultSet.next()) {
			i++;
			CDS cds = resultSet.getCDS();
			logger.info(cds.getId());
		}
		// The assertions count positions from 0: absolute(2) is the third of 21 rows, next() then
		// visits 18 more, so i ends at 19.
		Assert.assertEquals(19, i);
		Assert.assertTrue(resultSet.isLast());

		logger.info("absolute19:");
		i = 1;
		// Position 19 is the twentieth row, so next() succeeds once more and i ends at 2 on the
		// last row.
		resultSet.absolute(19);

		logger.info(resultSet.getCDS().getId());

		while (resultSet.next()) {
			i++;
			CDS cds = resultSet.getCDS();
			logger.info(cds.getId());

		}
		Assert.assertEquals(2, i);

		Assert.assertTrue(resultSet.isLast());
	}

	@Test
	public void testClose() throws SessionExpiredException,
			SessionNotFoundException, Exception {
		// Closes a result set of its own, so the shared cursor of the other tests stays open.
		CursorIdOrPrimitiveValueList rows = ULProcessorImpl.instance.executeQuery(sessionId, "select from Test:TestCTS", new HashMap<String, Blob>());
		// Built like the shared result set in init, with the CTS looked up by name rather than
		// kept from init.
		ResultSet closed = new ResultSetImpl(sessionId, rows.cursorId, 10, ULProcessorImpl.instance, typeManager.getCTSByName(new QName("Test", "TestCTS")), rows.featureNames);
		closed.close();
		Assert.assertEquals(0, closed.getResultSize());
	}

	@AfterClass
	public static void clean() throws NameSpaceNotFoundException,
			FeatureTypeNotFoundException, FeatureTypeRelianceException,
			TypeException, CTSNotFoundException, CTSRelianceException,
			NameSpaceRelianceException, CDSException,
			IllegalFeatureValueException, CDSLockedException,
			CDSNotFoundException {
		// Records go first, then the CTS that describes them, then its feature type, and last the
		// namespace that holds the types.
		List<CDSId> cdsId = repository.listCDSbyCTS(typeManager
				.getCTSByName(new QName("Test", "TestCTS")));
		for (CDSId cds : cdsId) {
			repository.delete(cds);
		}
		typeManager.deleteCTSByName(new QName("Test", "TestCTS"));
		typeManager.deleteFeatureTypeByName(new QName("Test", "String"));
		typeManager.deleteNamaSpace("Test");
	}
}
