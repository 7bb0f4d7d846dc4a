package udms.core.plugins.analyzer;

import java.util.Collection;

import udms.core.plugins.analyzer.exception.AnalyzerException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.CDS;
import udms.core.repository.api.Repository;

/**
 * 
 * This is the abstract Analyzer class which extracts CDS file feature, processes
 * the feature and after processing writes the feature to CDS.
 * 
 */
public abstract class ObjectAnalyzer extends Analyzer {

	public ObjectAnalyzer(AnalysisDefinition analyzeDefinition) {
		super(analyzeDefinition);
	}
	
	
	public ObjectAnalyzer(AnalysisDefinition analysisDefinition, Repository repository) {
		super(analysisDefinition, repository);
	}
	
	/**
	 * This method is not supported for a collection of records
	 */
	@Override
	public Collection<CDS> analysis(Collection<CDS> records) throws AnalyzerException {
		// Always throws. Analyzers under this class work on one record at a time through read,
		// analysis(Object[]) and write.
		throw new AnalyzerException("Unsupported method!");
	}


}
