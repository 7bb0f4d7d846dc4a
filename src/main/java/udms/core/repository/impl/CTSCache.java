/*
 * Caches CTS objects by name for lookup. Every method is synchronized on the cache, so calls run
 * one at a time. refresh replaces the whole content, while updateCTSCache and deleteCTSCache
 * change single entries. Getters return clones of the stored CTS objects.
 */
package udms.core.repository.impl;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import udms.core.repository.api.CTS;
import udms.core.repository.api.QName;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.utils.ArgumentValidator;

/**
 * Class <code>CTSCache</code> acts as the cache for CTS objects. It caches
 * all the CTS objects.
 *
 */
public class CTSCache {

	private Logger logger = Logger.getLogger(CTSCache.class);
	private Map<QName, CTS> ctsCache = new HashMap<QName,CTS> ();

	@Override
	public synchronized CTSCache clone(){
		CTSCache newCTSCache = new CTSCache();
		newCTSCache.ctsCache.putAll(ctsCache);
		return newCTSCache;
	}
	
	/**
	 * The new map is filled first and swapped in only if copying succeeds. If copying throws, for
	 * example on a null map, the old entries stay and a warning is logged.
	 */
	public synchronized void refresh(Map<QName, CTS> cts){
		Map<QName, CTS> newCTSCache = new HashMap<QName, CTS>();
		try {			
			newCTSCache.putAll(cts);
			ctsCache = newCTSCache;
		} catch (Exception e) {
				logger.warn( "Exception while refreshing CTS cache. Cache is possibly out of date.",e);
		}		
	}
	
	public synchronized void updateCTSCache(CTS cts){
		if (ctsCache.containsKey(cts.getCTSName())) ctsCache.remove(cts.getCTSName());
		ctsCache.put(cts.getCTSName(), cts);
	}
	
	/**
	 * A missing name only logs a warning, and the remove still runs.
	 */
	public synchronized void deleteCTSCache(QName ctsName){
		try {
			if (!ctsCache.containsKey(ctsName)) throw new CTSNotFoundException(ctsName);
		} catch (CTSNotFoundException e) {
			logger.warn("The deleting" +  e.getMessage());
		}
		ctsCache.remove(ctsName);
	}
	
	/**
	 * Keys come from each CTS's own getCTSName(), not from the cache keys.
	 */
	public synchronized Map<QName, CTS> getCTSs(){
		Map<QName, CTS> CTSs = new HashMap<QName,CTS>();
		for (CTS cts : ctsCache.values()){
				CTSs.put(cts.getCTSName(), cts.clone());
		}
		return CTSs; 
	}
	
	public synchronized CTS getCTSByName(QName ctsName) throws CTSNotFoundException{
		ArgumentValidator.notNull(ctsName, "ctsName");
		CTS cts = ctsCache.get(ctsName);
		if (cts == null){
			throw new CTSNotFoundException(ctsName);
		}
		return cts.clone();
	}	
}
