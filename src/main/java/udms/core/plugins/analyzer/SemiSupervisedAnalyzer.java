package udms.core.plugins.analyzer;

import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.Repository;

/**
 * 
 * This is the abstract Analyzer class which extracts CDS file feature,
 * processes the feature and after processing writes the feature to CDS.
 * 
 */
public abstract class SemiSupervisedAnalyzer extends CollectionAnalyzer {

	/**
	 * Both constructors only forward their arguments to CollectionAnalyzer.
	 */
	public SemiSupervisedAnalyzer(AnalysisDefinition analyzeDefinition) {
		super(analyzeDefinition);
	}
	public SemiSupervisedAnalyzer(AnalysisDefinition analyzeDefinition, Repository repository) {
		super(analyzeDefinition, repository);
	}
}
