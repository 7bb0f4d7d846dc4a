package udms.core.udbc.client.impl;

import java.util.List;

import udms.core.process.model.api.Definition;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;

/**
 * 
 * this class is used to return result for get simple query
 * all featuretypes used in ctss
 * then each feature that is need to shown.
 *
 */
public class UDBCModelDefinition 
{
	public List<CTS> ctss;
	public List<FeatureType> featureTypes;
	public List<Definition> definitions;
	
	public UDBCModelDefinition(){
	}
	
	public UDBCModelDefinition(List<CTS> ctss, List<FeatureType> featureTypes, List<Definition> definitions) {
		this.ctss = ctss;
		this.featureTypes = featureTypes;
		this.definitions = definitions;
	}
}
