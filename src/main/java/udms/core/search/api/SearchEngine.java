/*
 * Top-level search API in which each query arrives as an InputStream. The service overloads return
 * a ResultList for a query, for a facet UUID with rule feature names, or for a query with a CDSId
 * and a start/end range. service2 returns bytes instead, and count returns an int for a query
 * stream.
 */
package udms.core.search.api;

import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import udms.core.repository.api.CDSId;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.search.exception.ConditionClauseException;

/**
 * 검색엔진 최상위 API
 */
public interface SearchEngine 
{
	ResultList service(InputStream queryStream) throws Exception;
	ResultList service(UUID facetId, List<String> ruleFeatureNames) throws Exception;
	byte[] service2(InputStream queryStream)  throws Exception;
	ResultList service(InputStream queryStream, CDSId cdsId, int start, int end) throws Exception;
	int count(InputStream queryStream) throws CTSNotFoundException, IllegalArgumentException, NameSpaceNotFoundException, FeatureNameNotFoundException, IllegalNameException, ConditionClauseException, InterruptedException, Exception;
}
