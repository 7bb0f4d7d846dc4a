/*
 * Sets the audio path from the first source element, lets the subclass's process() produce an MFCC
 * file, returns that file's path, and stores the file in the output CDS on write.
 */
package udms.core.plugins.analyzer;

import java.io.File;

import udms.core.plugins.analyzer.exception.AnalyzerException;
import udms.core.plugins.analyzer.exception.WriteCDSException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.CDS;
import udms.core.repository.api.Repository;
import udms.core.utils.CDSWriter;

/**
 * 
 * abstract class for Mel Frequency Cepstral Coefficients(MFCC)
 * 
 *
 */
public abstract class AbstractMFCCExtractor extends AudioAnalyzer {
	
	public final static String OUTPUT_FEATURE_NAME = "mfcc";
	
	/**
	 * This stays empty until process() calls setFeatureResultPath; write then passes a File built
	 * from the empty string.
	 */
	private String featureResultPath = "";
	
	public AbstractMFCCExtractor(AnalysisDefinition analyzeDefinition) {
		super(analyzeDefinition);
	}
	
	public AbstractMFCCExtractor(AnalysisDefinition analyzeDefinition, Repository repository) {
		super(analyzeDefinition, repository);
	}
	
	@Override
	public Object[] analysis(Object[] sources) throws AnalyzerException {

		// set input audio file path
		this.setInputAudioPath((String)sources[0]);
		
		// run process
		process();
		
		// return resource (mfcc file path)
		return new String[] {featureResultPath};
	}

	
	@Override
	public boolean write(CDS cds) throws WriteCDSException {
		
		String featureName = this.getOutputFeatureName(OUTPUT_FEATURE_NAME);
		
		try {
			CDSWriter.writeFile(cds, featureName, new File(featureResultPath));
		} catch(Exception e) {
			// Any exception, including a runtime one, is wrapped with its cause kept.
			throw new WriteCDSException(e);
		}
		return true;
	}
	
	
	public void setFeatureResultPath(String path) {
		this.featureResultPath = path;
	}

}
