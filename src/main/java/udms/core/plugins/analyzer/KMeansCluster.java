/*
 * K-means cluster analyzer over a collection in which every override returns a fixed value and
 * does no work: analysis, process and getProperty return null, read and write return false, and
 * init is empty.
 */
package udms.core.plugins.analyzer;

import java.util.List;

import udms.core.plugins.analyzer.exception.AnalyzerException;
import udms.core.plugins.analyzer.exception.ReadCDSException;
import udms.core.plugins.analyzer.exception.WriteCDSException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.CDS;

public class KMeansCluster extends UnSupervisedAnalyzer
{

    /**
     * Only this one-argument constructor exists, so no repository is passed to the superclass.
     */
    public KMeansCluster(AnalysisDefinition analyzeDefinition)
    {
        super(analyzeDefinition);
    }

    @Override
    public void init()
    {
    }

    @Override
    public Object[] analysis(Object[] source) throws AnalyzerException
    {
        return null;
    }

    @Override
    public boolean read(CDS cds) throws ReadCDSException
    {
        return false;
    }

    @Override
    public boolean write(CDS cds) throws WriteCDSException
    {
        return false;
    }

    @Override
    public List<CDS> process() throws AnalyzerException
    {
        return null;
    }

    @Override
    public String getProperty(String propertyName)
    {
        return null;
    }

}
