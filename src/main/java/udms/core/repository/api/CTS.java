/*
 * Declares a schema contract built around a QName: a map from feature names to FeatureType, mixins
 * named by QName, lists of encrypted and primary-key feature names, and a StoreAccessType.
 * Lookups, additions and removals of features report unknown or duplicate names through checked
 * exceptions rather than return values.
 */
package udms.core.repository.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import udms.core.repository.exception.CTSException;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.store.api.StoreAccessType;

public interface CTS extends Serializable {

	void setCTSName(QName ctsName);

	QName getCTSName();

	FeatureType getFeatureTypeByName(String featureName) throws FeatureNameNotFoundException;

	/**
	 * Returns the FeatureType
	 * @param ctsName
	 * @param featureName
	 * @return the feature type
	 * @throws CTSNotFoundException
	 * @throws FeatureNameNotFoundException
	 */
	FeatureType getFeatureTypeByName(QName ctsName, String featureName) throws CTSNotFoundException, FeatureNameNotFoundException;

	/**
	 * getFeatures is a flat map keyed by feature name, while getFeaturesMap is keyed first by
	 * QName and then by feature name.
	 */
	Map<String, FeatureType> getFeatures();

	Map<QName, Map<String, FeatureType>> getFeaturesMap();

	void addFeature(String name, FeatureType featureType)
			throws FeatureNameExistsException, IllegalNameException;

	void updateFeature(String name, FeatureType featureType)
			throws FeatureNameNotFoundException;

	void deleteFeature(String name) throws FeatureNameNotFoundException;

	void addMixin(QName ctsName, boolean b) throws CTSExistsException;

	void deleteMixin(QName ctsName) throws CTSNotFoundException;

	List<QName> listMixins();

	CTS clone();

	@Override
	boolean equals(Object obj);

	@Override
	int hashCode();

	@Override
	String toString();

	/**
	 * Two separate lists come back here and below: mixins as QName values and a list of Boolean
	 * values.
	 */
	List<QName> getMixinWithDefinition();

	List<String> getEncrypt();

	void setEncrypt(List<String> encrypt);

	/**
	 * Encrypted and primary-key features are kept as plain feature-name strings; both add methods
	 * declare FeatureNameNotFoundException, and the primary-key methods also declare CTSException.
	 */
	void addEncrypt(String feature) throws FeatureNameNotFoundException;

	List<String> getPrimaryKey();

	void addPrimaryKey(String primaryKey) throws CTSException, FeatureNameNotFoundException;

	void setPrimaryKey(List<String> primaryKey) throws CTSException;

	List<Boolean> getWithDefinitionBoolean();

	StoreAccessType getAccessType();

	void setAcessType(StoreAccessType accessType);

}
