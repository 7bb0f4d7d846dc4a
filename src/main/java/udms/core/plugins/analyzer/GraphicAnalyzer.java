package udms.core.plugins.analyzer;

import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.Repository;

/**
 * 
 * This is the abstract Graphic Analyzer class which extracts CDS file feature,
 * processes the feature and after processing writes the feature to CDS.
 * 
 */
public abstract class GraphicAnalyzer extends ObjectAnalyzer {

	/**
	 * Adds nothing to ObjectAnalyzer. Both constructors only forward their arguments.
	 */
	public GraphicAnalyzer(AnalysisDefinition analyzeDefinition) {
		super(analyzeDefinition);
	}
	
	
	public GraphicAnalyzer(AnalysisDefinition analyzeDefinition,
			Repository repository) {
		super(analyzeDefinition, repository);
	}

}
