/*
 * Base for video analyzers: read copies the CDS video feature into a per-plugin folder under the
 * temp directory and keeps the path CDSReader returns in videoPath for subclasses. The folder is
 * wiped and recreated on each read, so only the latest video is kept there.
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
 * This is the abstract Video Analyzer class which extracts CDS file feature,
 * processes the feature and after processing writes the feature to CDS.
 * 
 */
public abstract class VideoAnalyzer extends ObjectAnalyzer {

	public static final String INPUT_FEATURE_NAME = "video";
	/**
	 * Empty string until a read succeeds; a failed read leaves the previous value in place.
	 */
	private String videoPath;

	public VideoAnalyzer(AnalysisDefinition analyzeDefinition) {
		super(analyzeDefinition);
		videoPath = "";
	}

	public VideoAnalyzer(AnalysisDefinition analyzeDefinition, Repository repository) {
		super(analyzeDefinition, repository);
		videoPath = "";

	}

	@Override
	public boolean read(CDS cds) throws ReadCDSException {
		
		AnalysisDefinition ad = this.getAnalysisDefinition();
		
		String inputFeatureName = this.getInputFeatureName(INPUT_FEATURE_NAME);

		// Example: temp dir /tmp and plugin name Ocr give /tmp/Plugin_Analysis_Ocr.
		String storePath = getTempDir() + "/"+ "Plugin_Analysis_"+ ad.getPluginName();
		File dir = new File(storePath);

		// Removes the directory together with any earlier contents before it is created again.
		if (dir.exists() || dir.isFile()) {
			deleteRecursively(dir);
		}
		// mkdir creates only the last path level, so the directory from getTempDir() must already
		// exist.
		dir.mkdir();
		
		System.out.println(ad);
		
		try {
			this.videoPath = CDSReader.readVideo(cds, inputFeatureName, storePath);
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

	public String getVideoPath() {
		return videoPath;
	}

	protected void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	/**
	 * Deletes children before their parent because File.delete removes only empty directories;
	 * listFiles returns null for a plain file, which ends the recursion.
	 */
	private static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}
}
