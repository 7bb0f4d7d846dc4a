/*
 * Fills queryNode.objects on a worker thread with the values a query compares against, either read
 * from the repository or produced by analyzer plugins. The caller sets queryNode and repository
 * before starting the thread, then reads queryNode.objects after it ends. run first builds the
 * ctsName_featureName plugin keys. It then takes one of three paths: feedback ids read as stored
 * features, a temporary blob streamed through analyzers from SearchEngine_Impl.featurePluginMap,
 * or one element read as a feature. Exceptions are printed and leave queryNode.objects as it was.
 */
package udms.core.search.impl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.IOUtils;

import udms.core.plugins.analyzer.Analyzer;
import udms.core.plugins.analyzer.exception.AnalyzerException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.BaseRepository;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.BlobNotFoundException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;

public class AnalysisThread extends Thread {
	
	/*owned variables*/
	public QueryNode queryNode;
	public BaseRepository repository;
	
	
	@Override
	public void run()
	{
		// For link searches and multi-step analysis, the plugin keys come from the tail of
		// ctsnameList and featurenameList rather than from ctsname and featurename.
		String ctsFeature = ""; 
		List<String> ctsFeatures = null;
		if(queryNode.isLinkSearch && queryNode.analysisItems == 0){
			// Example: ctsnameList [A, B] and featurenameList [x, y] give the key B_y.
			ctsFeature = queryNode.ctsnameList.get(queryNode.ctsnameList.size()-1) + "_" + 
					queryNode.featurenameList.get(queryNode.featurenameList.size()-1);
		}else if(queryNode.analysisItems != 0){
			ctsFeatures = new ArrayList<String>();
			// Takes the last analysisItems pairs in list order. With analysisItems 2 and lists of
			// size 3, it adds the pairs at indices 1 and then 2, so ctsFeatures.get(0) is the
			// earlier pair.
			for(int i = queryNode.analysisItems; i > 0; i--){
				ctsFeatures.add(queryNode.ctsnameList.get(queryNode.ctsnameList.size()-i)
								+"_"+queryNode.featurenameList.get(queryNode.featurenameList.size()-i));
			}
		}else{
			ctsFeature = queryNode.ctsname + "_" + queryNode.featurename;
		}
		Object[] objects= new Object[1];
		InputStream is = null;
		// Set once the blob stream is placed into queryNode.objects or passed to an analyzer, so
		// the finally block leaves it open for whoever consumes it.
		boolean streamHandedOn = false;
		try{
			
			if(queryNode.isFeedBackSearch){
				// One entry per id in elementvalueList, each holding the featurename feature of
				// the element that id names; the blob path is never reached.
				Object[] feedbackObjects = new Object[queryNode.elementvalueList.size()];
				for(int i =0;i < queryNode.elementvalueList.size();i++){
					feedbackObjects[i] = repository.read(repository.getIdGenerator().fromString(queryNode.elementvalueList.get(i))).getFeature(queryNode.featurename);
				}
				queryNode.objects = feedbackObjects;
				return;
			}
			String blobfeaturename = "tempBlob";
			
			// An id whose part before the first colon is UDMS.temp names a temporary element, and
			// its content is read as a stream from the tempBlob feature.
			if(queryNode.elementvalue.split(":")[0].equals("UDMS.temp")){
				is = repository.getInputStream((repository.getIdGenerator().
						fromString(queryNode.elementvalue)), blobfeaturename);
				objects[0] = is;
				if(queryNode.analysisItems != 0){
					for(int i = 0; i < queryNode.analysisItems; i++){
						// Each step uses only the first analyzer of its plugin and takes the
						// previous step's output as input.
						Analyzer analyzer = SearchEngine_Impl.featurePluginMap.get(ctsFeatures.get(i)).analyzers.get(0);
						objects = analyzer.analysis(objects);
					}
					queryNode.objects = objects;
					streamHandedOn = true;
					return;
				}
				
				if(!(SearchEngine_Impl.featurePluginMap.get(ctsFeature)).analyzers.isEmpty()){
					String ctsName = queryNode.ctsnameList.get(queryNode.ctsnameList.size()-1);
					String featureName = queryNode.featurenameList.get(queryNode.featurenameList.size()-1);

					
					// When the blob feature has more than one entry in analysisInOutMap, the
					// analyzer also receives the target feature name.
					if(SearchEngine_Impl.analysisInOutMap.containsKey(ctsName+"_"+queryNode.blobfeaturename) && SearchEngine_Impl.analysisInOutMap.get(ctsName+"_"+queryNode.blobfeaturename).size()>1){
						queryNode.objects = SearchEngine_Impl.featurePluginMap.get(ctsFeature).analyzers.get(0).analysis(objects,featureName);
					}else{
						queryNode.objects = SearchEngine_Impl.featurePluginMap.get(ctsFeature).analyzers.get(0).analysis(objects);
					}
				}else{
					// Without analyzers, the raw stream itself becomes the comparison value.
					queryNode.objects = new Object[1];
					queryNode.objects[0] = is;
				}
				streamHandedOn = true;
	   		}else {
	   			objects[0] = repository.read(repository.getIdGenerator().fromString(queryNode.elementvalue)).getFeature(queryNode.featurename); 
	   			queryNode.objects = objects;
	   		}
		
		} catch (NameSpaceNotFoundException e) {
			e.printStackTrace();
		} catch (FeatureTypeNotFoundException e) {
			e.printStackTrace();
		} catch (BlobException e) {
			e.printStackTrace();
		} catch (BlobNotFoundException e) {
			e.printStackTrace();
		} catch (CDSNotFoundException e) {
			e.printStackTrace();
		} catch (CDSLockedException e) {
			e.printStackTrace();
		} catch (CTSNotFoundException e) {
			e.printStackTrace();
		} catch (TypeException e) {
			e.printStackTrace();
		} catch (CDSException e) {
			e.printStackTrace();
		} catch (FeatureNameNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalFeatureValueException e) {
			e.printStackTrace();
		} catch (AnalyzerException e) {
			e.printStackTrace();
		} finally {
			// Closes the stream only when an exception struck after it was opened but before it
			// was handed on.
			if(!streamHandedOn && is != null){
				IOUtils.closeStream(is);
			}
		} 
	}
	
	
	//Setter
	public void setNode(QueryNode node){this.queryNode = node;}
	public void setRepository(BaseRepository repository){this.repository = repository;}
}
