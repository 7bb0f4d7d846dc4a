/*
 * Collects a CTS definition from a namespace XML file as it is parsed: the name, the access type,
 * the primary key features in order, the features by name with their type names, and the mixins,
 * each paired with a definition flag.
 */
package udms.core.repository.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import udms.core.repository.api.QName;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.store.api.StoreAccessType;

/**
 * A CTS as read from a namespace XML file, with feature types and mixins still given by name, kept
 * until NameSpaceConverter builds the real CTS.
 */
public class SimpleCTS {

	private QName cTSName;
	/**
	 * HBASE unless the file sets another type.
	 */
	private StoreAccessType accessType = StoreAccessType.HBASE;
	private List<String> primaryKey = new ArrayList<String>();
	/**
	 * The LinkedHashMap keeps the features in the order they were added.
	 */
	private Map<String, QName> features = new LinkedHashMap<String, QName>();
	private List<QName> mixins = new ArrayList<QName>();
	private List<Boolean> withDefinition = new ArrayList<Boolean>();

	public QName getcTSName() {
		return cTSName;
	}

	public void setcTSName(QName cTSName) {
		this.cTSName = cTSName;
	}

	/**
	 * Takes the access type name in any case, e.g. "mysql".
	 */
	public void setAccessType(String accessType) {
		// valueOf throws IllegalArgumentException for a name that is not a constant of
		// StoreAccessType.
		this.accessType = StoreAccessType.valueOf(accessType.toUpperCase());
	}

	public StoreAccessType getAccessType() {
		return accessType;
	}

	public List<String> getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(List<String> primaryKey) {
		this.primaryKey = primaryKey;
	}

	/**
	 * Duplicates are skipped and the order of first appearance is kept. setPrimaryKey takes its
	 * list as given, without this check.
	 */
	public void addPrimaryKey(String featureName) {
		if (!primaryKey.contains(featureName)) {
			primaryKey.add(featureName);
		}
	}

	public void addFeature(String featureName, QName featureTypeName) throws FeatureNameExistsException {
		if (features.containsKey(featureName)) {
			throw new FeatureNameExistsException(featureName);
		}
		features.put(featureName, featureTypeName);
	}

	public Map<String, QName> getFeatures() {
		return features;
	}

	/**
	 * mixins and withDefinition are parallel lists: the flag at index i belongs to the mixin at
	 * index i. This method adds to both at once so they stay the same length.
	 */
	public void addMixin(QName mixin, boolean withDefinition) {
		mixins.add(mixin);
		this.withDefinition.add(withDefinition);
	}

	public List<QName> getMixins() {
		return mixins;
	}

	public List<Boolean> getWithDefinition() {
		return withDefinition;
	}
}
