/*
 * Holds feature types in memory, keyed by name, and every method locks the instance so threads
 * take turns. refresh swaps in a whole new map, the update and delete methods change single
 * entries, and both getters hand back clones of the stored entries instead of the stored objects.
 */
package udms.core.repository.impl;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.utils.ArgumentValidator;

/**
 * Cache of feature types keyed by name. Every method synchronizes on the instance.
 */
public class FeatureTypeCache {

	private Logger log = Logger.getLogger(FeatureTypeCache.class);
	private Map<QName, FeatureType> featureTypeCache;

	public FeatureTypeCache() {
		this.featureTypeCache = new HashMap<QName, FeatureType>();
	}
	
	@Override
	public synchronized FeatureTypeCache clone() {
		FeatureTypeCache newFeatureTypeCache = new FeatureTypeCache();
		// The copy gets its own map but holds the same FeatureType objects, so later puts or
		// removes on either cache leave the other untouched.
		newFeatureTypeCache.featureTypeCache.putAll(featureTypeCache);
		return newFeatureTypeCache;
	}

	public synchronized void refresh(Map<QName, FeatureType> featureTypes) {

		// The new map is filled before the field is reassigned, so if putAll fails (for example on
		// a null argument) the old contents stay in place.
		final Map<QName, FeatureType> newFeatureTypeCache = new HashMap<QName, FeatureType>();
		try {
			// Copy the given feature types.
			newFeatureTypeCache.putAll(featureTypes);
			// Switch pointers.
			this.featureTypeCache = newFeatureTypeCache;
		} catch (final Exception e) {
			log.warn("Exception while refreshing FeatureType cache. Cache is possibly out of date.", e);
		}
	}

	
	public synchronized void updateFeatureTypeCache(FeatureType featureType) {
		// The key is read from the feature type itself, so its name must be set before the call;
		// any entry already stored under that name is replaced.
		FeatureType oldFeatureType = featureTypeCache.get(featureType.getFeatureTypeName());
		if (oldFeatureType != null) {
			featureTypeCache.remove(oldFeatureType.getFeatureTypeName());
		}
		featureTypeCache.put(featureType.getFeatureTypeName(), featureType);
		
	}

	public synchronized void deleteFeatureTypeCache(QName featureTypeName) {
		// A name that is not cached only logs a warning; the remove below then does nothing, and
		// the caller gets no exception.
		if (!featureTypeCache.containsKey(featureTypeName)){
			try {
				throw new FeatureTypeNotFoundException(featureTypeName);
			} catch (FeatureTypeNotFoundException e) {
				log.warn("The deleting" + e.getMessage());
			}
		}
		featureTypeCache.remove(featureTypeName);
	}

	public synchronized Map<QName, FeatureType> getFeaturedTypes() {
		final Map<QName, FeatureType> featureTypes = new HashMap<QName, FeatureType>();
		for (final FeatureType featureType : featureTypeCache.values()) {
			featureTypes.put(featureType.getFeatureTypeName(), featureType
					.clone());
		}
		return featureTypes;
	}

	public synchronized FeatureType getFeatureTypeByName(QName name)
	        throws FeatureTypeNotFoundException, TypeException, InterruptedException {
		ArgumentValidator.notNull(name, "name");
		FeatureType featureType = featureTypeCache.get(name);
		if (featureType == null) {
			// An unknown name throws instead of returning null; a null name is rejected earlier by
			// ArgumentValidator.
			throw new FeatureTypeNotFoundException(name);
		}
		return featureType.clone();
	}

}
