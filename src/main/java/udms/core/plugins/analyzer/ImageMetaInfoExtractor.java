package udms.core.plugins.analyzer;

import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.Repository;

//This class extract the information carried by file name and the heading

public abstract class ImageMetaInfoExtractor extends ImageAnalyzer
{

    /**
     * Both constructors only forward their arguments. The image itself is loaded by
     * ImageAnalyzer.read.
     */
    public ImageMetaInfoExtractor(AnalysisDefinition analysisDefinition)
    {
        super(analysisDefinition);
    }

    public ImageMetaInfoExtractor(AnalysisDefinition analysisDefinition,
            Repository repository)
    {
        super(analysisDefinition, repository);
    }



}
