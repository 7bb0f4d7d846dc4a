/*
 * Adds a read step to the object analyzer: the CDS's audio feature is copied into a per-plugin
 * folder under the temp directory, and the file path is kept for subclasses to process.
 * getInputAudioPath gives the empty string until read succeeds. Every failure of the audio read is
 * raised as a ReadCDSException.
 */
package udms.core.plugins.analyzer;

import java.io.File;
import java.io.IOException;

import udms.core.plugins.analyzer.exception.ReadCDSException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.CDS;
import udms.core.repository.api.Repository;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.store.exception.BlobException;
import udms.core.utils.CDSReader;

/**
 * This is the abstract Audio Analyzer class which extracts CDS file feature,
 * processes the feature and after processing writes the feature to CDS.
 * 
 */
public abstract class AudioAnalyzer extends ObjectAnalyzer {

	/**
	 * The default feature name passed to getInputFeatureName, which gives the name of the CDS
	 * feature holding the audio.
	 */
	public static final String INPUT_FEATURE_NAME = "audio";
	private String inputAudioPath = "";

	public AudioAnalyzer(AnalysisDefinition analyzeDefinition) {
		super(analyzeDefinition);
	}

	public AudioAnalyzer(AnalysisDefinition analyzeDefinition, Repository repository) {
		super(analyzeDefinition, repository);
	}

	/**
	 * Extracts the audio blob to tempDir/Plugin_Analysis_<plugin name> and keeps its path.
	 */
	@Override
	public boolean read(CDS cds) throws ReadCDSException {
		// One folder per plugin, e.g. plugin name X gives <tempDir>/Plugin_Analysis_X, so reads
		// for the same plugin share it.
		String storePath = getTempDir() + "/" + "Plugin_Analysis_" + getAnalysisDefinition().getPluginName();
		new File(storePath).mkdir();
		try {
			this.inputAudioPath = CDSReader.readAudio(cds, this.getInputFeatureName(INPUT_FEATURE_NAME), storePath);
			return true;
		} catch (BlobException e) {
			throw new ReadCDSException("Read Blob Exception");
		} catch (FeatureNameNotFoundException e) {
			throw new ReadCDSException("Feature Name Not Found Exception");
		} catch (IllegalArgumentException e) {
			throw new ReadCDSException("Illegal Argument Exception");
		} catch (IOException e) {
			throw new ReadCDSException("IO Exception");
		}
	}

	public String getInputAudioPath() {
		return inputAudioPath;
	}

	public void setInputAudioPath(String inputAudioPath) {
		this.inputAudioPath = inputAudioPath;
	}
}
