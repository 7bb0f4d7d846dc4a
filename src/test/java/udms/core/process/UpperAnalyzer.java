package udms.core.process;

import udms.core.process.manager.MockAnalyzer;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.CDS;
import udms.core.repository.api.Repository;

/** Test analysis plugin: writes its input feature "in", upper-cased, to its output feature "out". */
public class UpperAnalyzer extends MockAnalyzer {
	public UpperAnalyzer(AnalysisDefinition definition, Repository repository) {
		super(definition, repository);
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
}
