/*
 * A CDS implementation that keeps only its id. getFeature echoes the requested name back as the
 * value, the setters ignore their input, and the remaining getters and clone return null. Through
 * DIndexUnit this means getAsString(f) returns f, and every other typed getter throws
 * IndexUnitException because the value is a String.
 */
package udms.core.DIndex;

import java.util.List;
import java.util.Map;

import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;

public class MockCDS implements CDS{

	private CDSId id;
	
	public MockCDS(CDSId id) {
		this.id=id;
	}
	@Override
	public void setId(CDSId cdsId) {
		this.id=cdsId;
	}

	@Override
	public CDSId getId() {
		return this.id;
	}

	@Override
	public void setCTS(CTS cts) {

	}

	@Override
	public void setFeature(String field, Object value)
			throws FeatureNameNotFoundException, IllegalFeatureValueException {

	}

	@Override
	public CTS getCTS() {
		// Callers that need the schema, such as DIndexUnit.getFieldType, get null here.
		return null;
	}

	// returns the feature name itself as its value
	@Override
	public Object getFeature(String featureName)
			throws FeatureNameNotFoundException, IllegalArgumentException {
		// Example: getFeature("title") returns "title", and it never throws for an unknown name.
		String value=featureName;
		return value;
	}

	@Override
	public Map<String, Object> getFeatures() {
		return null;
	}

	@Override
	public List<CDSId> getdeLink(String name) {
		return null;
	}

	@Override
	public void setdeLink(String name, CDSId cdsId) {

	}

	@Override
	public void setdeLinks(String name, List<CDSId> cdsIdList) {

	}

	@Override
	public void setdeLinkMap(Map<String, List<CDSId>> deLinkMap) {

	}

	@Override
	public Map<String, List<CDSId>> getdeLinkMap() {
		return null;
	}
	@Override
	public CDS clone() {
		return null;
	}

}
