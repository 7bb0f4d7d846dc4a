/*
 * Runs LDA topic modelling over a collection of texts. read takes the text ids and a TF-IDF path
 * from the input CDS. analysis runs the subclass's process(), which must fill the dictionary, the
 * LDA state, the LDA path and one topic vector per text. write stores the three model outputs on
 * the collection CDS. It then writes each text's topic vector into that text's own CDS and
 * rewrites the text link feature to point at the updated CDSs. The calls must come in the order
 * read, analysis, write.
 */
package udms.core.plugins.analyzer;

import java.util.ArrayList;
import java.util.List;

import udms.core.plugins.analyzer.exception.AnalyzerException;
import udms.core.plugins.analyzer.exception.ReadCDSException;
import udms.core.plugins.analyzer.exception.WriteCDSException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.Blob;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.Repository;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.utils.CDSReader;
import udms.core.utils.CDSWriter;

public abstract class AbstractLdaAnalyzer extends CollectionAnalyzer {

	
	/**
	 * These keys are mapped through getInputFeatureName or getOutputFeatureName before use.
	 */
	public static String INPUT_TEXT_IDS_KEY="text_ids";
	public static String INPUT_TFIDF_PATH_KEY= "tfidf_path";
	public static String OUTPUT_DICTIONARY_KEY= "dictionary";
	public static String OUTPUT_LDA_STATE_KEY= "lda_state";
	public static String OUTPUT_LDA_PATH_KEY= "lda_path";
	// The value should be equal to Feature own name in output CTS
	public static String FOREIGN_OUTPUT_TOPIC_KEY= "topic_vector_CTSfeaturename";
	
	protected List<CDSId> textIds;
	protected String tfidfPath;
	protected Blob ldaState;
	protected Blob dictionary;
	/**
	 * Position i holds the vector for the i-th text id, and write relies on this order.
	 */
	protected ArrayList<double[]> topicVector;
	protected String ldaPath;
	
	
	public List<CDSId> getTextIds() {
		return textIds;
	}

	public void setTextIds(List<CDSId> textIds) {
		this.textIds = textIds;
	}

	public String getTfidfPath() {
		return tfidfPath;
	}

	public void setTfidfPath(String tfidfPath) {
		this.tfidfPath = tfidfPath;
	}

	
	public AbstractLdaAnalyzer(AnalysisDefinition analyzeDefinition) {
		super(analyzeDefinition);
	}
	
	public AbstractLdaAnalyzer(AnalysisDefinition analyzeDefinition,
			Repository r) {
		super(analyzeDefinition, r);
	}

	@Override
	public Object[] analysis(Object[] source) throws AnalyzerException {
		process();
		// The result order is dictionary, LDA state, LDA path.
		return new Object[] {dictionary, ldaState, ldaPath};
	}

	@Override
	public boolean read(CDS cds) throws ReadCDSException {

		try {
			textIds = CDSReader.readLink(cds, this.getInputFeatureName(INPUT_TEXT_IDS_KEY), true);
			tfidfPath = CDSReader.readString(cds, this.getInputFeatureName(INPUT_TFIDF_PATH_KEY));
		} catch (FeatureNameNotFoundException e) {
			// The message names the feature that could not be found.
			throw new ReadCDSException("Feature name \"" + e.getFeatureName()
					+ "\" not found during read.");
		} catch (IllegalArgumentException e) {
			throw new ReadCDSException("Illegal argument: " + e.getMessage());
		}
		
		// The list starts empty with textIds.size() capacity. process() must append at least one
		// vector per text id in order. With 3 ids, write reads vectors 0, 1 and 2, and a shorter
		// list throws IndexOutOfBoundsException there.
		topicVector = new ArrayList<double[]>(textIds.size());
		return true;
	}

	@Override
	public boolean write(CDS cds) throws WriteCDSException {

		try {
			// Write data into output CDS.
			CDSWriter.writeBlob(cds, this.getOutputFeatureName(OUTPUT_DICTIONARY_KEY),
					dictionary);
			CDSWriter.writeBlob(cds, this.getOutputFeatureName(OUTPUT_LDA_STATE_KEY),
					ldaState);
			CDSWriter.writeString(cds, this.getOutputFeatureName(OUTPUT_LDA_PATH_KEY),
					ldaPath);

		} catch (FeatureNameNotFoundException e) {
			throw new WriteCDSException("Feature name \"" + e.getFeatureName()
					+ "\" not found.");
		} catch (IllegalFeatureValueException e) {
			throw new WriteCDSException("Illegal feature value: "
					+ e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new WriteCDSException("Illegal argument: " + e.getMessage());
		}
		
		//
		// Span the topic vector to every document.
		//
		int i = 0;
		List<CDS> cdsList = new ArrayList<CDS>();
		for (CDSId tid : textIds) {
			// Vectors are paired with ids by position only; nothing checks that a vector belongs
			// to its text.
			double[] topic = topicVector.get(i++);
			
			try {
				CDS textCds = readCDS(tid);
				// The feature name comes from the raw property value, not from
				// getOutputFeatureName, because it names a feature on the text's CDS rather than
				// on the output CDS.
				CDSWriter.writeVector(textCds, this.getProperty(FOREIGN_OUTPUT_TOPIC_KEY), topic);
				cdsList.add(textCds);
			} catch (ReadCDSException e) {
				// The loop stops at the first failing text, so later texts get no topic vector and
				// the link feature is not rewritten.
				throw new WriteCDSException("Read CDS failed: " + e.getMessage(), e);
			} catch (FeatureNameNotFoundException e) {
				throw new WriteCDSException("Feature name not found: " + e.getMessage(), e);
			} catch (IllegalFeatureValueException e) {
				throw new WriteCDSException("Illegal feature value: " + e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				throw new WriteCDSException("Illegal argument: " + e.getMessage(), e);
			}
		}
		
		try {
			// The input link feature name is reused on the output CDS, pointing it at the text
			// CDSs that now carry topic vectors.
			CDSWriter.writeLink(cds, this.getInputFeatureName(INPUT_TEXT_IDS_KEY), cdsList);
		} catch (FeatureNameNotFoundException e) {
			throw new WriteCDSException("Feature name not found: " + e.getMessage(), e);
		} catch (IllegalFeatureValueException e) {
			throw new WriteCDSException("Illegal feature value: " + e.getMessage(), e);
		}
		
		return true;
	}

}
