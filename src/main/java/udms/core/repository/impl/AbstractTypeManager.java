package udms.core.repository.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.ValueType;
import udms.core.repository.api.View;
import udms.core.repository.exception.CTSException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;

/**
 * Caches namespaces, CTSs and feature types in memory. Every type manager watches the ZooKeeper
 * node /UDMS/TypeManager/cache; a write to it (see BaseTypeManager) makes each of them reload its
 * caches through the loaders. Reloads and the local cache updates exclude each other, so a reload
 * that read storage before a local write cannot drop that write afterwards.
 */
public abstract class AbstractTypeManager implements TypeManager {

	private static final String CACHE_NODE = "/UDMS/TypeManager/cache";

	private Logger log = Logger.getLogger(AbstractTypeManager.class);

	protected ZooKeeperItf zooKeeper;

	protected IdGenerator idGenerator = new IdGeneratorImpl();

	private final List<String> nameSpaceCache = new ArrayList<String>();

	private final CTSCache ctsCache = new CTSCache();

	private final FeatureTypeCache featureTypeCache = new FeatureTypeCache();

	/**
	 * Keyed by the upper-case name, so lookups ignore case ("String" finds STRING).
	 */
	private final Map<String, PrimitiveValueType> primitiveValueTypes = new HashMap<String, PrimitiveValueType>();

	private final Watcher cacheWatcher = new CacheWatcher();

	/**
	 * Why the last load of the caches failed, or null once a load succeeds.
	 */
	private Exception loadFailure;

	/**
	 * Loads nothing yet: the subclass sets up what its loaders need, then calls setupCaches.
	 */
	public AbstractTypeManager(ZooKeeperItf zooKeeper) throws InterruptedException, KeeperException {
		this.zooKeeper = zooKeeper;
	}

	protected abstract Map<QName, CTS> getCTSWithoutCache() throws TypeException, PrimitiveValueTypeNotFoundException,
			CTSException;

	protected abstract List<String> getNameSpaceWithoutCache() throws TypeException;

	protected abstract Map<QName, FeatureType> getFeatureTypeWithoutCache() throws TypeException,
			PrimitiveValueTypeNotFoundException;

	/**
	 * Creates the invalidation node if needed, fills the caches and starts watching.
	 */
	protected void setupCaches() throws InterruptedException, KeeperException {
		ZkUtil.createPath(zooKeeper, CACHE_NODE);
		zooKeeper.addDefaultWatcher(cacheWatcher);
		refreshCaches();
		synchronized (this) {
			if (loadFailure != null) {
				throw new IllegalStateException("Type caches not loaded", loadFailure);
			}
		}
	}

	/**
	 * Notifications sent while the session was disconnected are lost, so everything is reloaded.
	 */
	protected void cacheInvalidationReconnected() throws InterruptedException {
		try {
			refreshCaches();
		} catch (KeeperException e) {
			log.warn("Could not reload the type caches after reconnecting to zookeeper", e);
		}
	}

	/**
	 * The watch is set before storage is read, so a change made during the reload triggers another.
	 */
	private synchronized void refreshCaches() throws InterruptedException, KeeperException {
		zooKeeper.exists(CACHE_NODE, cacheWatcher);
		try {
			List<String> nameSpaces = getNameSpaceWithoutCache();
			Map<QName, FeatureType> featureTypes = getFeatureTypeWithoutCache();
			Map<QName, CTS> ctss = getCTSWithoutCache();
			nameSpaceCache.clear();
			nameSpaceCache.addAll(nameSpaces);
			featureTypeCache.refresh(featureTypes);
			ctsCache.refresh(ctss);
			loadFailure = null;
		} catch (TypeException e) {
			loadFailure = e;
			log.warn("Type caches not loaded: " + e.getMessage());
		} catch (PrimitiveValueTypeNotFoundException e) {
			loadFailure = e;
			log.warn("Type caches not loaded: " + e.getMessage());
		} catch (CTSException e) {
			loadFailure = e;
			log.warn("Type caches not loaded: " + e.getMessage());
		}
	}

	private class CacheWatcher implements Watcher {
		private boolean disconnected;

		@Override
		public void process(WatchedEvent event) {
			try {
				if (event.getType() == Event.EventType.None) {
					if (event.getState() == Event.KeeperState.Disconnected) {
						disconnected = true;
					} else if (event.getState() == Event.KeeperState.SyncConnected && disconnected) {
						disconnected = false;
						cacheInvalidationReconnected();
					}
				} else if (CACHE_NODE.equals(event.getPath())) {
					refreshCaches();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (KeeperException e) {
				log.warn("Could not reload the type caches", e);
			}
		}
	}

	protected synchronized Collection<String> getNameSpaceCache() {
		return new ArrayList<String>(nameSpaceCache);
	}

	/**
	 * Holds clones, so changes to the result do not reach the cache.
	 */
	protected Map<QName, CTS> getCTSCache() {
		return ctsCache.getCTSs();
	}

	protected Map<QName, FeatureType> getFeatureTypeCache() {
		return featureTypeCache.getFeaturedTypes();
	}

	protected synchronized void updateNameSpaceCache(String nameSpace) {
		if (!nameSpaceCache.contains(nameSpace)) {
			nameSpaceCache.add(nameSpace);
		}
	}

	protected synchronized void deleteNameSpaceCache(String nameSpace) {
		nameSpaceCache.remove(nameSpace);
	}

	/**
	 * The CTS is given its mixins' features first, as getCTSWithoutCache gives them on loading.
	 */
	protected synchronized void updateCTSCache(CTS cts) {
		for (QName mixin : cts.listMixins()) {
			try {
				cts.getFeaturesMap().put(mixin, ctsCache.getCTSByName(mixin).getFeatures());
			} catch (CTSNotFoundException e) {
				log.warn(e.getMessage());
			}
		}
		ctsCache.updateCTSCache(cts);
	}

	protected synchronized void deleteCTSCache(QName ctsName) {
		ctsCache.deleteCTSCache(ctsName);
	}

	protected synchronized void updateFeatureTypeCache(FeatureType featureType) {
		featureTypeCache.updateFeatureTypeCache(featureType);
	}

	protected synchronized void deleteFeatureTypeCache(QName featureTypeName) {
		featureTypeCache.deleteFeatureTypeCache(featureTypeName);
	}

	protected void registerPrimitiveValueType(PrimitiveValueType primitiveValueType) {
		primitiveValueTypes.put(primitiveValueType.getName().toUpperCase(), primitiveValueType);
	}

	@Override
	public ValueType getValueType(String primitiveValueTypeName, boolean isMultiValue, boolean isHierarchical)
			throws PrimitiveValueTypeNotFoundException {
		PrimitiveValueType primitiveValueType = primitiveValueTypeName == null ? null
				: primitiveValueTypes.get(primitiveValueTypeName.toUpperCase());
		if (primitiveValueType == null) {
			throw new PrimitiveValueTypeNotFoundException(primitiveValueTypeName);
		}
		return new ValueTypeImpl(primitiveValueType, isMultiValue, isHierarchical);
	}

	@Override
	public CTS newCTS(QName name) throws IllegalNameException {
		return new CTSImpl(name);
	}

	@Override
	public FeatureType newFeatureType(QName name, ValueType valueType) throws IllegalNameException {
		return new FeatureTypeImpl(name, valueType);
	}

	@Override
	public View newView(QName viewName, QName ctsQName, String condition) throws IllegalNameException {
		return new ViewImpl(viewName, ctsQName, condition);
	}
}
