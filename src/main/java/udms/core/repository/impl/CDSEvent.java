package udms.core.repository.impl;

import java.util.HashSet;
import java.util.Set;

/**
 * What a create or update did to one CDS: the kind of write, whether its CTS changed and the
 * feature types of the features written.
 */
public class CDSEvent {

	public enum Type {
		CREATE, UPDATE
	}

	private Type type;
	private boolean ctsChanged;
	private Set<String> updatedFeatures = new HashSet<String>();

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setCTSChanged(boolean ctsChanged) {
		this.ctsChanged = ctsChanged;
	}

	public void addUpdatedFeature(String featureTypeName) {
		updatedFeatures.add(featureTypeName);
	}
}
