/*
 * Moves Jama matrices between a CDS and an image encoder subclass. read overrides ImageAnalyzer's
 * version, so it fetches the feature mapped from input_matrix into inputMatrix and leaves the
 * image field unset. write stores whatever outputMatrix holds, as set through setOutputMatrix,
 * under the feature mapped from output_matrix. The two matrix fields are the only state carried
 * from read to write.
 */
package udms.core.plugins.analyzer;

import Jama.Matrix;

import udms.core.plugins.analyzer.exception.ReadCDSException;
import udms.core.plugins.analyzer.exception.WriteCDSException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.CDS;
import udms.core.repository.api.Repository;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;

public abstract class ImageFeatureEncoder extends ImageAnalyzer
{

    private Matrix inputMatrix;

    private Matrix outputMatrix;

    /**
     * These are keys looked up in the analysis definition's input and output name maps; the mapped
     * values are the CDS feature names.
     */
    private static String INPUT_FEATURE = "input_matrix";

    private static String OUTPUT_FEATURE = "output_matrix";

    public ImageFeatureEncoder(AnalysisDefinition analyzeDefinition)
    {
        super(analyzeDefinition);
    }

    public ImageFeatureEncoder(AnalysisDefinition analyzeDefinition,
            Repository repository)
    {
        super(analyzeDefinition, repository);
    }

    @Override
    public boolean read(CDS cds) throws ReadCDSException
    {
        AnalysisDefinition ad = this.getAnalysisDefinition();

        try
        {
            // A feature that is not a Matrix throws ClassCastException, which is not caught here
            // and reaches the caller unwrapped.
            this.inputMatrix = (Matrix) cds.getFeature(ad
                    .getInputFeatureNameMap().get(INPUT_FEATURE));
        }
        catch (FeatureNameNotFoundException e)
        {
            throw new ReadCDSException(
                    "Image Feature Encoder Reading cds: Feature Name Not Found Exception!");
        }
        catch (IllegalArgumentException e)
        {
            throw new ReadCDSException(
                    "Image Feature Encoder Reading cds: Illegal Argument Exception!");
        }

        // Returns true after a successful read. Failures show up only as exceptions.
        return true;
    }

    @Override
    public boolean write(CDS cds) throws WriteCDSException
    {

        AnalysisDefinition ad = this.getAnalysisDefinition();

        try
        {
            // Passes outputMatrix as it stands, which is null if nothing has set it since
            // construction.
            cds.setFeature(ad.getOutputFeatureNameMap().get(OUTPUT_FEATURE),
                    this.outputMatrix);
        }
        catch (FeatureNameNotFoundException e)
        {
            throw new WriteCDSException(
                    "Image Feature Encoder writing cds: Feature Name Not Found Exception!");
        }
        catch (IllegalFeatureValueException e)
        {
            throw new WriteCDSException(
                    "Image Feature Encoder writing cds: Illegal Feature Exception!");
        }
        catch (IllegalArgumentException e)
        {
            throw new WriteCDSException(
                    "Image Feature Encoder writing cds: Illegal Argument Exception!");
        }

        // Returns true after a successful write. Failures show up only as exceptions.
        return true;
    }

    public Matrix getInputMatrix()
    {
        return inputMatrix;
    }

    public void setInputMatrix(Matrix inputMatrix)
    {
        this.inputMatrix = inputMatrix;
    }

    public Matrix getOutputMatrix()
    {
        return outputMatrix;
    }

    public void setOutputMatrix(Matrix outputMatrix)
    {
        this.outputMatrix = outputMatrix;
    }

}
