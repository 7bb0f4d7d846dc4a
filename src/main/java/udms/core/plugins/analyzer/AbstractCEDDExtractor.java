/*
 * Decodes an image from the first source stream, lets the subclass's process() compute the CEDD
 * vector, and returns that vector. The vector field is the state shared between analysis and
 * write, so write stores whatever the most recent analysis left behind.
 */
package udms.core.plugins.analyzer;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import udms.core.plugins.analyzer.exception.AnalyzerException;
import udms.core.plugins.analyzer.exception.WriteCDSException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.CDS;
import udms.core.repository.api.Repository;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.utils.CDSWriter;

/**
 * Color and Edge Directivity Descriptor (CEDD) extractor. Reads an image and
 * writes the extracted feature vector into the output CDS.
 */
public abstract class AbstractCEDDExtractor extends ImageAnalyzer {
	// ~ Static fields/initializers
	// =============================================
	/**
	 * feature constant
	 */
	public final static String OUTPUT_FEATURE_NAME = "cedd";

	// ~ Instance fields
	// ========================================================
	private double[] vector = null;

	// ~ Constructor
	// ========================================================
	/**
	 * Constructor.
	 */
	public AbstractCEDDExtractor(AnalysisDefinition analysisDefinition) {
		super(analysisDefinition);
	}

	public AbstractCEDDExtractor(AnalysisDefinition analysisDefinition,
			Repository repository) {
		super(analysisDefinition, repository);
	}

	// ~ Methods
	// ========================================================
	@Override
	public Object[] analysis(Object[] source) throws AnalyzerException {
		try {
			// source[0] must be an InputStream. ImageIO.read returns null rather than throwing
			// when no reader recognises the format, so process() can still run with a null image.
			image = ImageIO.read((InputStream) source[0]);
		} catch (IOException e) {
			// A read failure is printed, and the result carries no vector.
			e.printStackTrace();
			image = null;
			// Clearing the field stops a vector from an earlier call from being returned or
			// written after a failed read.
			vector = null;
			return new Object[] { vector };
		}
		// The vector returned is whatever process() leaves in the field, for example through
		// setVector; if it sets nothing, the previous call's vector is returned again.
		process();

		return new Object[] { vector };
	}

	@Override
	public Object[] analysis(Object[] source, String featureName)
			throws AnalyzerException {
		// The feature name is ignored; the result is the same as for the single-argument form.
		return analysis(source);
	}

	@Override
	public boolean write(CDS cds) throws WriteCDSException {
		try {
			// Write data into output CDS.
			CDSWriter.writeVector(cds, this.getOutputFeatureName(OUTPUT_FEATURE_NAME),
					vector);
		} catch (FeatureNameNotFoundException e) {
			// Each repository exception is turned into a WriteCDSException with a fixed message,
			// and the original exception is not attached.
			throw new WriteCDSException("Feature Name Not Found Exception");
		} catch (IllegalFeatureValueException e) {
			throw new WriteCDSException("Illegal Feature Value Exception");
		} catch (IllegalArgumentException e) {
			throw new WriteCDSException("Illegal Argument Exception");
		}
		// The method has no false path; every failure is thrown.
		return true;
	}

	public double[] getVector() {
		return vector;
	}

	public void setVector(double[] vector) {
		this.vector = vector;
	}
}
