/*
 * Stands in for an Analyzer in tests: the constructor only hands the definition and repository to
 * the superclass, and every overridden operation does nothing, so both analysis variants and
 * process yield null while read and write report false.
 */
package udms.core.process.manager;

import java.util.Collection;
import java.util.List;

import udms.core.plugins.analyzer.Analyzer;
import udms.core.plugins.analyzer.exception.AnalyzerException;
import udms.core.plugins.analyzer.exception.ReadCDSException;
import udms.core.plugins.analyzer.exception.WriteCDSException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.CDS;
import udms.core.repository.api.Repository;

@SuppressWarnings("deprecation")
public class MockAnalyzer extends Analyzer {

    public MockAnalyzer(AnalysisDefinition analyzeDefinition, Repository repository) {
        super(analyzeDefinition, repository);
    }

    @Override
    public void init() {

    }

    @Override
    public Object[] analysis(Object[] source) throws AnalyzerException {
        return null;
    }

	@SuppressWarnings("rawtypes")
	@Override
	public Collection<CDS> analysis(Collection<CDS> records) throws AnalyzerException {
		return null;
	}

    /**
     * Returns false for any CDS, including null, without looking at it.
     */
    @Override
    public boolean read(CDS cds) throws ReadCDSException {
        return false;
    }

    @Override
    public boolean write(CDS cds) throws WriteCDSException {
        return false;
    }

    @Override
    public List<CDS> process() throws AnalyzerException {
        return null;
    }

}
