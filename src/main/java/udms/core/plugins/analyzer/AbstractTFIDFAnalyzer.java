/*
 * Computes TF-IDF over a collection of linked CDSs. read writes each linked CDS's feature content
 * into a per-CDS HDFS directory. analysis sets the input path from its first source element and
 * runs the subclass's process(), which must set outputPath. write stores that output path as a
 * string feature.
 */
package udms.core.plugins.analyzer;

import java.io.IOException;
import java.util.List;

import udms.core.plugins.analyzer.exception.AnalyzerException;
import udms.core.plugins.analyzer.exception.ReadCDSException;
import udms.core.plugins.analyzer.exception.WriteCDSException;
import udms.core.process.master.batch.BatchTaskBuilder;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.Repository;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.store.exception.BlobException;
import udms.core.utils.CDSReader;
import udms.core.utils.CDSWriter;

public abstract class AbstractTFIDFAnalyzer extends CollectionAnalyzer {

	/**
	 * The mapped name must contain an underscore, because read uses the part after the first one.
	 */
	public final static String INPUT_FEATRUE_NAME = "word_link";
	public final static String OUTPUT_FEATURE_NAME = "result";
	
	// path of the input collection to analyze
	protected String inputCollectionPath = "";
	
	// path of the analysis output
	protected String outputPath = "";
	
	
	public AbstractTFIDFAnalyzer(AnalysisDefinition analyzeDefinition) {
		super(analyzeDefinition);
	}

	public AbstractTFIDFAnalyzer(AnalysisDefinition analyzeDefinition,
			Repository r) {
		super(analyzeDefinition, r);
	}
	
	@Override
	public Object[] analysis(Object[] sources) throws AnalyzerException {
		
		// This replaces the directory chosen in read, so the caller must pass the same path if the
		// staged data is to be used.
		inputCollectionPath = (String)sources[0];
		
		process();
		
		return new Object[] {outputPath};
	}

	
	/**
	 * read from CTS
	 */
	@Override
	public boolean read(CDS cds) throws ReadCDSException {
		String featureName = this.getInputFeatureName(INPUT_FEATRUE_NAME);
		// This takes the part after the first colon of the id string. An id "c:42" gives
		// "Plugin/<plugin>/inputCollection/42/". An id with no colon throws
		// ArrayIndexOutOfBoundsException, which is not caught here.
		String dir = cds.getId().toString().split(":")[1];
		inputCollectionPath = "Plugin/" + this.getAnalysisDefinition().getPluginName() + 
				"/inputCollection/" + dir + "/";
		try {
			List<CDSId> cdsids = CDSReader.readLink(cds, featureName, true);
			// If the mapped name is "word_link", the feature read from each linked CDS is "link".
			String linkFeatureName = featureName.split("_")[1];
			// Keys are numbered 0, 1, 2 in link order, one per linked CDS.
			int keyId = 0;
			for (CDSId cdsid : cdsids)
				CDSReader.saveToHDFSfromString(keyId++, this.getCDS(cdsid), linkFeatureName, inputCollectionPath, BatchTaskBuilder.getConf());
			
		} catch (FeatureNameNotFoundException e) {
			throw new ReadCDSException("Feature Name Not Found Exception");
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException is reported with the same message as a missing feature.
			throw new ReadCDSException("Feature Name Not Found Exception");
		} catch (BlobException e) {
			throw new ReadCDSException("Blob Exception");
		} catch (IOException e) {
			throw new ReadCDSException("IOException");
		}
		
		return true;
	}


	/**
	 * write result to CTS
	 */
	@Override
	public boolean write(CDS cds) throws WriteCDSException {
		String outputFeature = this.getOutputFeatureName(OUTPUT_FEATURE_NAME);
		
		try {
			// Only the path string is stored; the TF-IDF data itself stays at that location.
			CDSWriter.writeString(cds, outputFeature, outputPath);
		} catch (FeatureNameNotFoundException e) {
			throw new WriteCDSException("Feature Name Not Found Exception");
		} catch (IllegalFeatureValueException e) {
			throw new WriteCDSException("Illeal Feature Value Exception");
		} catch (IllegalArgumentException e) {
			throw new WriteCDSException("Illegal Argument Exception");
		}
		return true;
	}	
	
}
