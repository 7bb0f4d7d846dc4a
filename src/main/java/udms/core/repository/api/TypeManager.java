/*
 * Manages schema definitions: namespaces, CTS definitions, feature types and views, each addressed
 * by a QName or a namespace string. Objects come from the new methods, which check only the name,
 * and are stored through the matching create method, which declares namespace and existence
 * errors. There are two removal families: the delete methods declare reliance exceptions, while
 * the drop methods also declare CDS store and definition exceptions. The has methods answer
 * existence as a boolean. The updateCTS methods change the feature list or the primary key of a
 * stored CTS.
 */
package udms.core.repository.api;

import java.util.List;

import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.repository.exception.CTSException;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.CTSRelianceException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeExistsException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.FeatureTypeRelianceException;
import udms.core.repository.exception.IOTypeException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceExistsException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.NameSpaceRelianceException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.exception.ViewExistsException;
import udms.core.repository.exception.ViewNotFoundException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;

public interface TypeManager {

	/**
	 * Repository hands out a TypeManager through getTypeManager, and this setter hands the manager
	 * a Repository.
	 */
	void setRepository(Repository repository);
	
	/**
	 * Can fail only on the name, with IllegalNameException; storing the result is left to
	 * createCTS.
	 */
	CTS newCTS(QName name) throws IllegalNameException;

	FeatureType newFeatureType(QName name, ValueType valueType) throws IllegalNameException;

	/**
	 * Besides CTSExistsException, this declares FeatureTypeNotFoundException,
	 * FeatureTypeExistsException and CTSNotFoundException, so a stored CTS can fail on feature
	 * types or other CTS definitions, not only on a clash of its own name.
	 */
	CTS createCTS(CTS cts)
			throws NameSpaceNotFoundException, CTSExistsException, CTSNotFoundException, FeatureTypeNotFoundException,
			TypeException, FeatureTypeExistsException;

	CTS getCTSByName(QName name) throws NameSpaceNotFoundException, CTSNotFoundException;

	/**
	 * Declares CTSRelianceException but no CDS exceptions; dropCTS declares both.
	 */
	void deleteCTSByName(QName name)
			throws NameSpaceNotFoundException, CTSNotFoundException, CTSRelianceException, TypeException;

	FeatureType createFeatureType(FeatureType featureType)
			throws NameSpaceNotFoundException, FeatureTypeExistsException, CTSNotFoundException, TypeException;

	FeatureType getFeatureTypeByName(QName name) throws NameSpaceNotFoundException, FeatureTypeNotFoundException;

	void deleteFeatureTypeByName(QName name) throws NameSpaceNotFoundException, FeatureTypeNotFoundException,
			FeatureTypeRelianceException, TypeException;

	List<QName> listAllCTSName();

	List<QName> listAllFeatureTypeName();

	List<QName> listAllCTSNameByNamespace(String nameSpaceName) throws NameSpaceNotFoundException;

	List<QName> listAllFeatureTypeNameByNamespace(String nameSpaceName) throws NameSpaceNotFoundException;

	/**
	 * Returns a ValueType chosen from a file suffix and the multi-value and hierarchical flags. It
	 * throws PrimitiveValueTypeNotFoundException when no primitive type is found for the suffix.
	 */
	ValueType getValueType(String fileSuffix, boolean isMultiValue, boolean isHierarchical)
			throws PrimitiveValueTypeNotFoundException;

	List<String> listAllNameSpace();

	String createNameSpace(String nameSpace) throws NameSpaceExistsException, TypeException, IllegalNameException;

	/**
	 * Declares NameSpaceRelianceException; dropNameSpace additionally declares the CTS, CDS and
	 * definition exceptions.
	 */
	void deleteNamaSpace(String nameSpace) throws NameSpaceNotFoundException, NameSpaceRelianceException, TypeException;

	View newView(QName viewName, QName ctsQName, String condition) throws IllegalNameException;

	/**
	 * Declares CTSExistsException as well as ViewExistsException, so a view name can clash with a
	 * CTS name too.
	 */
	View createView(View view) throws NameSpaceNotFoundException, CTSExistsException, ViewExistsException,
			IOTypeException, TypeException;

	void deleteViewByName(QName viewName) throws NameSpaceNotFoundException, ViewNotFoundException, TypeException;

	View getViewByName(QName name) throws NameSpaceNotFoundException, TypeException, 
							ViewNotFoundException;

	String getNameSpaceByName(String nameSpaceName) throws NameSpaceNotFoundException;

	List<QName> getAllMixinWithDefinition(QName name)
			throws NameSpaceNotFoundException, CTSNotFoundException;

	/**
	 * These existence checks declare no lookup exceptions; hasViewName alone declares
	 * TypeException.
	 */
	boolean hasCTSName(QName qName);

	boolean hasNameSpace(String namespace);

	boolean hasFeatureType(QName qName);

	boolean hasViewName(QName viewName) throws TypeException;
	
	List<QName> listViewName() throws TypeException;
	
	List<QName> listViewNameByNameSpace(String nameSpace) throws TypeException;

	void dropCTS(QName ctsName) throws NameSpaceNotFoundException, CTSNotFoundException, CDSException,
			IllegalFeatureValueException, CDSLockedException, CDSNotFoundException, DefinitionNotFoundException,
			DefinitionDeleteFailException, CTSRelianceException, TypeException, FeatureTypeNotFoundException,
			FeatureTypeRelianceException;

	/**
	 * Declares CTSNotFoundException and CTSRelianceException besides the feature-type errors,
	 * unlike deleteFeatureTypeByName.
	 */
	void dropFeatureType(QName qName)
			throws NameSpaceNotFoundException, FeatureTypeNotFoundException, CTSNotFoundException, CDSException,
			IllegalFeatureValueException, CDSLockedException, CDSNotFoundException, DefinitionNotFoundException,
			DefinitionDeleteFailException, CTSRelianceException, TypeException, FeatureTypeRelianceException;

	void dropNameSpace(String namespace) throws NameSpaceNotFoundException, CTSNotFoundException, CDSException,
			IllegalFeatureValueException, CDSLockedException, CDSNotFoundException, DefinitionNotFoundException,
			DefinitionDeleteFailException, CTSRelianceException, TypeException, FeatureTypeNotFoundException,
			FeatureTypeRelianceException, NameSpaceRelianceException;

	/**
	 * Feature names and feature-type QNames arrive as two separate lists.
	 * FeatureNameExistsException and IllegalNameException can arise from the new names.
	 */
	CTS updateCTSAddFeature(QName ctsName, List<String> featureNames, List<QName> featureTypes)
			throws NameSpaceNotFoundException, CTSNotFoundException, FeatureNameExistsException, IllegalNameException,
			TypeException, FeatureTypeNotFoundException;

	CTS updateCTSDeleteFeature(QName ctsName, List<String> featureNames)
			throws NameSpaceNotFoundException, CTSNotFoundException, FeatureNameNotFoundException, TypeException;

	/**
	 * Takes the old names alongside the new names and types, so it declares both not-found and
	 * exists errors for feature names.
	 */
	CTS updateCTSUpdateFeature(QName ctsName, List<String> oldFeatureNames, List<String> featureNames, List<QName> featureTypes)
			throws NameSpaceNotFoundException, CTSNotFoundException, FeatureNameNotFoundException,
			FeatureTypeNotFoundException, FeatureNameExistsException, IllegalNameException, TypeException;

	/**
	 * Declares FeatureNameNotFoundException for key names and CTSException for other key errors.
	 */
	CTS updateCTSAddPrimaryKey(QName ctsName, List<String> keyNames)
			throws NameSpaceNotFoundException, CTSNotFoundException, CTSException, TypeException,
			FeatureNameNotFoundException;

}
