/*
 * Answers nearest-neighbour queries by handing them to a remote m-tree service through
 * MtreeClient. The constructor reads the service address and distance-function name from the index
 * definition's plugin properties and points the client at the update path. search sends the query
 * object with the index id, value type and top-n count, then appends each returned id and a score
 * derived from its distance to the query's result list.
 */
package udms.core.search.impl.mtree_relevance;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import udms.core.plugins.searcher.Searcher;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.search.impl.QueryNode;

public class MTreeSearcher extends Searcher{

	public final static String CEDDMTREEURLKEY = "mtree.index.url";
	public final static String MTREEDIST = "mtree.dist";

	private MtreeClient mtreeClient = null;
	private IdGenerator idGenerator = new IdGeneratorImpl();
	
	public String disFunction;

	Logger logger = Logger.getLogger(MTreeSearcher.class);
	public MTreeSearcher(IndexDefinition indexDef) {
		super(indexDef);
		String url = indexDef.getPluginProp().get(CEDDMTREEURLKEY).getValue();
		disFunction = indexDef.getPluginProp().get(MTREEDIST).getValue();
		
		if(url.endsWith("/")){
			url += "update";
		}else{
			url += "/update";
		}
		
		try {
			mtreeClient = new MtreeClient(url);
		} catch (MalformedURLException e) {
			// Without a client no search or ping can work, so construction fails here.
			logger.error("Malformed Url for Mtree(CEDD).",e);
			throw new IllegalArgumentException("Malformed Url for Mtree(CEDD): " + url, e);
		}
	}

	@Override
	public void search(QueryNode queryNode) throws Exception {
		// Ordinary queries carry a double[] in objects[0] and feedback queries carry a Vector.
		// Both are passed unchanged to kNN, which serialises them through the node's value type.
		if(!queryNode.isFeedBackSearch){
			double[] features = (double[])queryNode.objects[0];
			
			List<MtreeClient.MTreeResult> mTreeResults = mtreeClient.kNN(indexDef.getDefinitionID(), queryNode.primitiveValueType, disFunction, features, queryNode.topn);
			for (MtreeClient.MTreeResult mTreeResult:mTreeResults) {
				queryNode.rl.getIdList().add(idGenerator.fromString(mTreeResult.cdsId));
				// Maps distance to a score in (0,1]: a distance of 0 gives 1.0 and a distance of 3
				// gives 0.25. Ids and scores are appended in server order, so the same index in
				// each list refers to the same hit.
				queryNode.rl.getScoreList().add((float)(1/(mTreeResult.distance+1)));
			}
		}else{
			
			Vector v1 = (Vector)queryNode.objects[0];
			
			List<MtreeClient.MTreeResult> mTreeResults = mtreeClient.kNN(indexDef.getDefinitionID(), queryNode.primitiveValueType, disFunction, v1, queryNode.topn);
			for (MtreeClient.MTreeResult mTreeResult:mTreeResults) {
				queryNode.rl.getIdList().add(idGenerator.fromString((mTreeResult.cdsId)));
				queryNode.rl.getScoreList().add((float)(1/(mTreeResult.distance+1)));
			}
		}
	}


	@Override
	public boolean ping() {
		try {
			return mtreeClient.ping();
		} catch (IOException e) {
			return false;
		}
	}


}
