/*
 * Declares a record tied to a CTS. It carries a CDSId and holds named feature values, and
 * setFeature may reject a name or a value through checked exceptions. It also keeps lists of CDSId
 * under string keys through the deLink methods, and clone returns a CDS.
 */
package udms.core.repository.api;

import java.util.List;
import java.util.Map;

import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;

public interface CDS {

	void setId(CDSId id);

	CDSId getId();

	void setCTS(CTS cts);

	void setFeature(String featureName, Object featureValue)
			throws FeatureNameNotFoundException, IllegalFeatureValueException;

	CTS getCTS();

	/**
	 * The result takes the type it is assigned to, e.g. Blob blob = cds.getFeature("file").
	 */
	<T> T getFeature(String string) throws FeatureNameNotFoundException, IllegalArgumentException;

	Map<String, Object> getFeatures();

	CDS clone();

	List<CDSId> getdeLink(String key);

	void setdeLink(String key, CDSId id);

	void setdeLinks(String key, List<CDSId> ids);


	void setdeLinkMap(Map<String, List<CDSId>> deLinkMap);

	Map<String, List<CDSId>> getdeLinkMap();

}
