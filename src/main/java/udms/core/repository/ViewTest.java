/*
 * Creates a view over a CTS against live HBase and ZooKeeper services and checks that it can be
 * read back by name. Setup connects to ZooKeeper, builds the meta manager on an HBase table
 * factory, and wires a task model and type manager from that connection and meta manager. It then
 * runs the feature-type test's setup and creation step, builds a CTS Test:TestCTS with Name and
 * Age features looked up by name, and registers it. The test defines a view that filters that CTS
 * on Age and compares the stored view with the returned one.
 */
package udms.core.repository;

import java.io.IOException;

import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.meta.MetaManager;
import udms.core.meta.MetaManagerImpl;
import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.repository.api.CTS;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.View;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.CTSRelianceException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureTypeExistsException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.FeatureTypeRelianceException;
import udms.core.repository.exception.IOTypeException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.NameSpaceRelianceException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.exception.ViewExistsException;
import udms.core.repository.exception.ViewNotFoundException;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class ViewTest {
	private static TypeManager typeManager;
	private static ZooKeeperItf zooKeeper;

	static Logger logger = Logger.getLogger(ViewTest.class);

	/**
	 * Set to Test in setup; the QNames in testCreateView spell the same namespace in colon form.
	 */
	private static String namespace;
	private static CTS cts;
	private static View view;

	@BeforeClass
	public static void initialization() throws NameSpaceNotFoundException,
			FeatureTypeNotFoundException, CTSNotFoundException,
			CTSRelianceException, PrimitiveValueTypeNotFoundException,
			IllegalNameException, IllegalArgumentException,
			FeatureTypeExistsException, TypeException,
			FeatureNameExistsException, FeatureTypeRelianceException,
			NameSpaceRelianceException, CDSException,
			IllegalFeatureValueException, CDSLockedException,
			DefinitionNotFoundException, DefinitionDeleteFailException,
			CDSNotFoundException {
		// A connection failure here stops the setup rather than passing a null zooKeeper
		// on to the task model and type manager.
		try {
			zooKeeper = new ZooKeeperImpl("172.20.1.1:2181", 60000);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		try {
			// If the HBase master or ZooKeeper is unreachable, the setup stops here.
			HBaseTableFactory tableFactory = null;
			try {
				tableFactory = new HBaseTableFactory("172.20.1.1", "2181");
			} catch (MasterNotRunningException e) {
				throw new IllegalStateException(e);
			} catch (ZooKeeperConnectionException e) {
				throw new IllegalStateException(e);
			}
			// The task model and type manager share one ZooKeeper connection and meta manager; the
			// task model is built first because the type manager takes it as an argument.
			MetaManager metaManager = new MetaManagerImpl(tableFactory);
			BaseTaskModel baseTaskModel = new BaseTaskModel(zooKeeper,
					metaManager);
			typeManager = new BaseTypeManager(zooKeeper, metaManager,
					baseTaskModel);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so the interruption stays visible to
			// whoever runs the setup.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} catch (KeeperException e) {
			throw new IllegalStateException(e);
		}
		// These run before the CTS lookups below, which read feature types Test:String1 and
		// Test:Integer1 by name.
		FeatureTypeTest.initialization();
		FeatureTypeTest ftt = new FeatureTypeTest();
		ftt.testCreateFeatureType();

		namespace = "Test";
		cts = typeManager.newCTS(new QName(namespace, "TestCTS"));
		cts.addFeature("Name", typeManager.getFeatureTypeByName(new QName(
				namespace, "String1")));
		cts.addFeature("Age", typeManager.getFeatureTypeByName(new QName(
				namespace, "Integer1")));
		// If the CTS already exists, the exception is printed and setup continues, leaving cts as
		// the unregistered object from newCTS.
		try {
			cts = typeManager.createCTS(cts);
		} catch (CTSExistsException e) {
			e.printStackTrace();
		}
	}

	@Test
	public void testCreateView() throws IllegalNameException,
			IllegalArgumentException, IOTypeException,
			NameSpaceNotFoundException, CTSExistsException,
			ViewExistsException, TypeException, ViewNotFoundException {
		// The single-string QName form takes namespace:name; the view is bound to Test:TestCTS and
		// its query filters on the Age feature added in setup, keeping values above 20.
		view = typeManager.newView(new QName("Test:ViewTest"),
				new QName("Test:TestCTS"), "select from Test:TestCTS where Age>20");
		view = typeManager.createView(view);
		// Reads the view back by name and requires it to equal the object createView returned, so
		// the check depends on how View defines equality.
		View viewCopy = typeManager.getViewByName(new QName("Test:ViewTest"));
		Assert.assertEquals(viewCopy, view);
	}
}
