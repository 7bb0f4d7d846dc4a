/*
 * Base for image analyzers: read loads the CDS image feature into the protected image field that
 * subclasses work on.
 */
package udms.core.plugins.analyzer;

import java.awt.image.BufferedImage;

import udms.core.plugins.analyzer.exception.ReadCDSException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.CDS;
import udms.core.repository.api.Repository;
import udms.core.utils.CDSReader;

/**
 * This is the abstract class all the image analyzers should exten.
 * 
 * 
 */
public abstract class ImageAnalyzer extends ObjectAnalyzer
{

    public static final String INPUT_FEATURE_NAME = "image";

    protected BufferedImage image;

    public ImageAnalyzer(AnalysisDefinition analyzeDefinition)
    {
        super(analyzeDefinition);
    }

    public ImageAnalyzer(AnalysisDefinition analysisDefinition, Repository repository)
    {
        super(analysisDefinition, repository);
    }

    @Override
    public boolean read(CDS cds) throws ReadCDSException
    {
        try
        {
            // The feature name comes from getInputFeatureName with the key image. Any exception,
            // checked or not, is wrapped in ReadCDSException, so read never returns false.
            this.image = CDSReader.readImage(cds, this.getInputFeatureName(INPUT_FEATURE_NAME));
            return true;
        }
        catch (Exception e)
        {
            throw new ReadCDSException(e);
        }
    }
}
