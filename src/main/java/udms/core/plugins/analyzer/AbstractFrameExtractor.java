/*
 * Extracts frames from a video whose path comes from the first source element, then links the
 * frame CDSs and an abstract file into the output CDS. The subclass's process() is expected to
 * fill the CDS list, the result paths and the abstract file through the setters. write must
 * therefore follow analysis. After write, release deletes the abstract file and every file in the
 * result list from disk, whether or not writing succeeded.
 */
package udms.core.plugins.analyzer;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import udms.core.plugins.analyzer.exception.AnalyzerException;
import udms.core.plugins.analyzer.exception.WriteCDSException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.CDS;
import udms.core.repository.api.Repository;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.utils.CDSWriter;

public abstract class AbstractFrameExtractor extends VideoAnalyzer {
	private static Logger _log = Logger.getLogger(AbstractFrameExtractor.class);
	
	public static final String OUTPUT_FEATURE_NAME1 = "link";
	public static final String OUTPUT_FEATURE_NAME2 = "abstract";
	/**
	 * These CDS objects are written to the "link" output feature.
	 */
	private List<CDS> _cdsList = null;
	/**
	 * These are file paths on the local disk; analysis returns them and release deletes them.
	 */
	private List<String> _resultList = null;
	private File _abstractFile = null;
	
	public AbstractFrameExtractor(AnalysisDefinition analyzeDefinition) {
		super(analyzeDefinition);
	}
	
	public AbstractFrameExtractor(AnalysisDefinition analyzeDefinition,
								  Repository repository) {
		super(analyzeDefinition, repository);
	}


	@Override
	public Object[] analysis(Object[] source) throws AnalyzerException {
		// source[0] must be a String, otherwise the cast throws a ClassCastException.
		String videoPath = (String)source[0];

		// set video path
		this.setVideoPath(videoPath);

		process();
		
		// This is null if process() never called setResultList.
		return new Object[] {_resultList};
	}

	@Override
	public boolean write(CDS cds) throws WriteCDSException {
		try {
			_log.info("set frame link image ...");

			String outputFeatureName = this.getOutputFeatureName(OUTPUT_FEATURE_NAME1);
			_log.info("output feature: " + outputFeatureName);
			
			// The link is written before the abstract file, so a failure in the link write skips
			// the file write, and the finally block still deletes both kinds of file.
			CDSWriter.writeLink(cds, outputFeatureName, _cdsList);

			_log.info("set abstract file ...");

			outputFeatureName = this.getOutputFeatureName(OUTPUT_FEATURE_NAME2);
			CDSWriter.writeFile(cds, outputFeatureName, _abstractFile);

		} catch (FeatureNameNotFoundException e) {
			throw new WriteCDSException("Feature Name Not found exception");
		} catch (IllegalFeatureValueException e) {
			throw new WriteCDSException("Illegal feature value exception");
		} catch (IllegalArgumentException e) {
			throw new WriteCDSException("Illegal Argument exception");
		} catch (IOException e) {
		    throw new WriteCDSException("IO exception");	
		} finally {
			// Cleanup runs on success and on every thrown exception, so the local files do not
			// outlive a write attempt.
			this.release();
		}
		return true;
	}

	/**
	 * get cds list
	 * @return
	 */
	public List<CDS> getCDSList() {
		return _cdsList;
	}

	/**
	 * set cds list
	 * @param cdsList
	 */
	public void setCDSList(List<CDS> cdsList) {
		this._cdsList = cdsList;
	}

	/**
	 * get result list
	 * @return
	 */
	public List<String> getResultList() {
		return _resultList;
	}	

	/**
	 * set result list
	 * @param list
	 */
	public void setResultList(List<String> list) {
		this._resultList = list;
	}

	/**
	 * get abstact File
	 * @return
	 */
	public File getAbstactFile() {
		return _abstractFile;
	}

	/**
	 * set abstract File
	 * @param file
	 */
	public void setAbstractFile(File file) {
		this._abstractFile = file;
	}
	
	/**
	 * release resource
	 */
	private void release() {
		// The boolean from delete is ignored, so a file that cannot be removed stays on disk with
		// no error.
		if (_abstractFile != null) {
			_abstractFile.delete();
		}

		File file = null;
		// A null result list is skipped; paths that no longer exist are passed over without error.
		if (_resultList != null) {
			for (String path : _resultList) {
				file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}
}
