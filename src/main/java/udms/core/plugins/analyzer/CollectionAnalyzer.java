package udms.core.plugins.analyzer;

import java.util.ArrayList;
import java.util.Collection;

import udms.core.plugins.analyzer.exception.AnalyzerException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.CDS;
import udms.core.repository.api.Repository;

/**
 * 
 * This is the abstract Analyzer class for analyses over a collection: each input CDS stands for
 * a collection (for example it links to the documents to analyze), and the analyzer reads it,
 * processes the collection and writes the result back to it.
 * 
 */
public abstract class CollectionAnalyzer extends Analyzer {

	public CollectionAnalyzer(AnalysisDefinition analyzeDefinition) {
		super(analyzeDefinition);
	}

	public CollectionAnalyzer(AnalysisDefinition analysisDefinition, Repository repository) {
		super(analysisDefinition, repository);
	}

	/**
	 * Analyzes each record in turn (read, process, write) and returns the records the processing
	 * produced, in order.
	 */
	@Override
	public Collection<CDS> analysis(Collection<CDS> records) throws AnalyzerException {
		Collection<CDS> result = new ArrayList<CDS>();
		for (CDS cds : records) {
			Collection<CDS> produced = analysis(cds);
			if (produced != null) {
				result.addAll(produced);
			}
		}
		return result;
	}
}
