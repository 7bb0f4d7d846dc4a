/*
 * Extends CDS with a DType id, an untyped getFeature, hasFeature checks and a feature-to-QName
 * mapping.
 */
package udms.core.repository.api;

import java.util.Map;

public interface IdCDS extends CDS {

	String getDTypeId();

	@Override
	Object getFeature(final String featureName);

	boolean hasFeature(final String featureName);

	Map<String, Object> getFeatureById();

	CDS getCDS();

	Map<String, QName> getFeatureToNameMapping();

}
