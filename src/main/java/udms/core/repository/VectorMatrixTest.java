/*
 * Checks how vector and matrix features are typed and validated, first on in-memory CTS and CDS
 * objects and then through the type manager and repository. The first three tests build a CTS by
 * hand with one Vector and one Matrix feature type, attach it to a new CDS, and call setFeature
 * with arrays that match or break the declared element type, dimension and row count. Where a
 * value should be refused, they assert that the feature is left unset. The last test registers the
 * same kinds of types in a live namespace, stores a CDS and reads it back. Setup takes the
 * repository from the server bean container and clears the shared namespace first.
 */
package udms.core.repository;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.MathType;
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
import udms.core.repository.impl.CDSImpl;
import udms.core.repository.impl.CTSImpl;
import udms.core.repository.impl.FeatureTypeImpl;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.repository.impl.ValueTypeImpl;
import udms.core.repository.impl.primitivevaluetype.MatrixValueType;
import udms.core.repository.impl.primitivevaluetype.VectorValueType;
import udms.core.server.ServerBeansContainer;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.InvalidCDSException;

/**
 * 对向量与矩阵特性的基本测试
 *
 */
public class VectorMatrixTest {
	static Logger logger = Logger.getLogger(VectorMatrixTest.class);
	private static TypeManager typeManager;
	private static Repository repository;
	private static BaseTaskModel baseTaskModel;

	/**
	 * Shared by the setup and testTypeManager; testTypeManager overwrites it with the name that
	 * createNameSpace returns.
	 */
	private static String namespace = "Test";

	/**
	 * Runs once before any test: loads the test configuration into the bean container, takes the
	 * repository and its type manager, and drops namespace Test so that createNameSpace in
	 * testTypeManager does not meet a leftover namespace. A failed drop, such as when the
	 * namespace does not exist yet, is only logged.
	 */
	@BeforeClass
	public static void initialization() throws NameSpaceNotFoundException,
			FeatureTypeNotFoundException, CTSNotFoundException,
			CTSRelianceException, CDSException, IllegalFeatureValueException,
			CDSLockedException, CDSNotFoundException,
			DefinitionNotFoundException, DefinitionDeleteFailException,
			TypeException, FeatureTypeRelianceException,
			NameSpaceRelianceException {
		ServerBeansContainer.initialize("./conf/test.xml");
		repository = ServerBeansContainer.getRepository();
		typeManager = repository.getTypeManager();
		baseTaskModel = (BaseTaskModel) ServerBeansContainer.getTaskModel();

		try {
			typeManager.dropNameSpace(namespace);
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
	}

	/**
	 * Element-wise comparison used to check a vector read back from a CDS: lengths must match
	 * first, then every position; {1,2,3} against {1,2} returns false at the length check. A null
	 * argument throws NullPointerException when its length is read.
	 */
	private boolean equals(int[] a, int[] b) {
		int length = a.length;
		if (b.length != length)
			return false;
		for (int i = 0; i < length; i++)
			if (a[i] != b[i])
				return false;
		return true;
	}

	/**
	 * Happy path with INT elements and dimension 3: the vector takes a 3-element array, and the
	 * matrix is set with 2 rows and then 3 rows of 3 values. Only the vector is asserted, by
	 * comparing the array read back with the one passed in.
	 */
	@Test
	public void testCDSVector() throws NameSpaceNotFoundException,
	CTSNotFoundException, FeatureNameNotFoundException,
	IllegalFeatureValueException, IllegalNameException,
	FeatureNameExistsException {

		// The CTS and feature types are built directly from impl classes rather than through the
		// type manager.
		CTS cts = new CTSImpl(new QName("Test", "array"));
		ValueType v1 = new ValueTypeImpl(new VectorValueType(), false, false);
		ValueType v2 = new ValueTypeImpl(new MatrixValueType(), false, false);
		FeatureType featureType1 = new FeatureTypeImpl(new QName("Test",
				"vector"), v1);
		FeatureType featureType2 = new FeatureTypeImpl(
				new QName("Test", "matrix"), v2);
		featureType1.setType(MathType.INT);
		featureType2.setType(MathType.INT);
		featureType1.setDimension(3);
		featureType2.setDimension(3);
		cts.addFeature("vector", featureType1);
		cts.addFeature("matrix", featureType2);

		CDS cds = new CDSImpl();
		IdGenerator idGenerator = new IdGeneratorImpl();
		// The CDS gets a fresh id and its CTS before any setFeature call, because values are
		// checked against the feature types that CTS holds.
		cds.setId(idGenerator.newCDSId());
		cds.setCTS(cts);
		int i[] = { 1, 2, 3 };
		int ii[][] = { { 1, 2, 3 }, { 1, 2, 3 } };
		int iii[][] = { { 1, 2, 3 }, { 1, 2, 3 }, { 1, 2, 3 } };
		cds.setFeature("vector", i);
		cds.setFeature("matrix", ii);
		cds.setFeature("matrix", iii);
		Assert.assertTrue(equals(i, (int[]) cds.getFeature("vector")));
		logger.info(cds.toString());

	}

	/**
	 * Declares DOUBLE elements but supplies int arrays, so both setFeature calls are expected to
	 * fail with IllegalFeatureValueException, which is only logged. The asserts then require that
	 * a rejected value leaves each feature null.
	 */
	@Test
	public void testCDSVectorWithWrongType() throws IllegalNameException,
	FeatureNameExistsException, FeatureNameNotFoundException,
	IllegalArgumentException {

		CTS cts = new CTSImpl(new QName("Test", "array"));
		ValueType v1 = new ValueTypeImpl(new VectorValueType(), false, false);
		ValueType v2 = new ValueTypeImpl(new MatrixValueType(), false, false);
		FeatureType featureType1 = new FeatureTypeImpl(new QName("Test",
				"vector"), v1);
		FeatureType featureType2 = new FeatureTypeImpl(
				new QName("Test", "matrix"), v2);
		featureType1.setType(MathType.DOUBLE);
		featureType2.setType(MathType.DOUBLE);
		featureType1.setDimension(3);
		featureType2.setDimension(3);
		cts.addFeature("vector", featureType1);
		cts.addFeature("matrix", featureType2);

		CDS cds = new CDSImpl();
		IdGenerator idGenerator = new IdGeneratorImpl();
		cds.setId(idGenerator.newCDSId());
		cds.setCTS(cts);

		int i[] = { 1, 2, 3 };
		int ii[][] = { { 1, 2, 3 }, { 1, 2, 3 } };
		try {
			cds.setFeature("vector", i);
		} catch (FeatureNameNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalFeatureValueException e) {
			logger.info(e.getMessage());
		}
		try {
			cds.setFeature("matrix", ii);
		} catch (FeatureNameNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalFeatureValueException e) {
			logger.info(e.getMessage());
		}
		Assert.assertTrue(cds.getFeature("vector") == null);
		Assert.assertTrue(cds.getFeature("matrix") == null);

		logger.info(cds.toString());

	}

	/**
	 * Same INT vector and matrix of dimension 3, but the matrix also gets num 2. The assertion
	 * requires setFeature to refuse a 3-row matrix under that setting and leave the feature unset,
	 * while the same 3x3 value has no num limit in testCDSVector.
	 */
	@Test
	public void testCDSVectorWithWrongNum() throws NameSpaceNotFoundException,
	CTSNotFoundException, FeatureNameNotFoundException,
	IllegalNameException, FeatureNameExistsException {

		CTS cts = new CTSImpl(new QName("Test", "array"));
		ValueType v1 = new ValueTypeImpl(new VectorValueType(), false, false);
		ValueType v2 = new ValueTypeImpl(new MatrixValueType(), false, false);
		FeatureType featureType1 = new FeatureTypeImpl(new QName("Test",
				"vector"), v1);
		FeatureType featureType2 = new FeatureTypeImpl(
				new QName("Test", "matrix"), v2);
		featureType1.setType(MathType.INT);
		featureType2.setType(MathType.INT);
		featureType1.setDimension(3);
		featureType2.setDimension(3);
		featureType2.setNum(2);
		cts.addFeature("vector", featureType1);
		cts.addFeature("matrix", featureType2);

		CDS cds = new CDSImpl();
		IdGenerator idGenerator = new IdGeneratorImpl();
		cds.setId(idGenerator.newCDSId());
		cds.setCTS(cts);

		int iii[][] = { { 1, 2, 3 }, { 1, 2, 3 }, { 1, 2, 3 } };

		try {
			cds.setFeature("matrix", iii);
		} catch (IllegalFeatureValueException e) {
			logger.info(e.getMessage());
		}
		Assert.assertTrue( cds.getFeature("matrix") == null);
		logger.info(cds.toString());

	}

	/**
	 * Runs the checks against the live type manager: a fresh namespace, Vector and Matrix value
	 * types looked up by name, INT feature types with dimension 2 and a matrix num of 2, and a CTS
	 * created from them. The valid values {1,2} and a 2x2 matrix are set without a guard, so an
	 * exception there fails the test.
	 */
	@Test
	public void testTypeManager() throws PrimitiveValueTypeNotFoundException, NameSpaceNotFoundException, CTSNotFoundException, CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException, DefinitionNotFoundException, DefinitionDeleteFailException, CTSRelianceException, TypeException, FeatureTypeNotFoundException, FeatureTypeRelianceException, NameSpaceRelianceException, IllegalNameException, FeatureNameExistsException, FeatureNameNotFoundException, CTSExistsException, FeatureTypeExistsException, InvalidCDSException, BlobException, NameSpaceExistsException{
		namespace = typeManager.createNameSpace(namespace);
		ValueType valueType1 = typeManager.getValueType("Vector", false,
				false);
		ValueType valueType2 = typeManager.getValueType("Matrix", false,
				false);
		FeatureType featureType1 = typeManager.newFeatureType(new QName(namespace,
				"Vector"), valueType1);
		FeatureType featureType2 = typeManager.newFeatureType(new QName(namespace,
				"Matrix"), valueType2);
		featureType1.setType(MathType.INT);
		featureType2.setType(MathType.INT);
		featureType1.setDimension(2);
		featureType2.setDimension(2);
		featureType2.setNum(2);
		// createFeatureType and createCTS return the registered objects, and those returned
		// objects, not the drafts, are what the CTS and later the CDS use.
		featureType1 = typeManager.createFeatureType(featureType1);
		featureType2 = typeManager.createFeatureType(featureType2);

		CTS cts = typeManager
				.newCTS(new QName(namespace, "cts"));
		cts.addFeature("vector", featureType1);
		cts.addFeature("matrix", featureType2);
		cts = typeManager.createCTS(cts);

		CDS cds = repository.newCDS();
		cds.setCTS(cts);
		int a[] = {1,2};
		int b[][] = {{1,2},{1,2}};
		cds.setFeature("vector", a);
		cds.setFeature("matrix", b);
		CDS cds2 = cds;
		
		double a1[] = {1,2};
		double b1[][] = {{1,2},{1,2}};
		// Each guarded call tries one bad value: double elements, a vector of length 3, rows of 3
		// columns, 3 rows, a 2D array for the vector, a 1D array and a bare int for the matrix.
		// Every exception is only logged, so the test does not assert rejection; it passes as long
		// as the final round trip holds.
		try {
			cds.setFeature("vector", a1);
		} catch(Exception e) {
			logger.info(e.getMessage());
		}
		try {
			cds.setFeature("matrix", b1);
		} catch(Exception e) {
			logger.info(e.getMessage());
		}
		int a3[] = {1,2,3};
		int b3[][] = {{1,2,3},{1,2,3}};
		try {
			cds.setFeature("vector", a3);
		} catch(Exception e) {
			logger.info(e.getMessage());
		}
		try {
			cds.setFeature("matrix", b3);
		} catch(Exception e) {
			logger.info(e.getMessage());
		}
		int b4[][] = {{1,2},{1,2},{1,2}};
		try {
			cds.setFeature("matrix", b4);
		} catch(Exception e) {
			logger.info(e.getMessage());
		}
		
		int b5[][] = {{1,2}};
		try {
			cds.setFeature("vector", b5);
		} catch(Exception e) {
			logger.info(e.getMessage());
		}
		
		int a5[] = {1,2,3};
		try {
			cds.setFeature("matrix", a5);
		} catch(Exception e) {
			logger.info(e.getMessage());
		}

		int a6 = 1;
		try {
			cds.setFeature("matrix", a6);
		} catch(Exception e) {
			logger.info(e.getMessage());
		}
		
		// Stores the CDS with a null second argument, reads it back by the id the stored object
		// carries, and requires equality, so whatever values remain after the bad calls must
		// persist unchanged.
		cds = repository.create(cds, null);
		CDS cdsCopy = repository.read(cds.getId());
		Assert.assertTrue(cds.equals(cdsCopy));
		// Cleanup runs only if the assertion passes; after a failure the namespace stays behind
		// until the next setup drops it.
		typeManager.dropNameSpace(namespace);
		
	}
}
