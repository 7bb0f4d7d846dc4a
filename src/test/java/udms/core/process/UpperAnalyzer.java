package udms.core.process;

import java.util.Collection;
import java.util.List;

import udms.core.plugins.analyzer.Analyzer;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.CDS;
import udms.core.repository.api.Repository;

/** Test analysis plugin: writes its input feature "in", upper-cased, to its output feature "out". */
public class UpperAnalyzer extends Analyzer {
	public UpperAnalyzer(AnalysisDefinition definition, Repository repository) {
		super(definition, repository);
	}

	@Override
	public void init() {
	}

	@Override
	public boolean read(CDS cds) {
		return true;
	}

	@Override
	public List<CDS> process() {
		return null;
	}

	@Override
	public boolean write(CDS cds) {
		try {
			String in = cds.getFeature(getInputFeatureName("in"));
			cds.setFeature(getOutputFeatureName("out"), in.toUpperCase());
			return true;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Object[] analysis(Object[] source) {
		return source;
	}

	@Override
	public Collection<CDS> analysis(Collection<CDS> records) {
		return records;
	}
}
