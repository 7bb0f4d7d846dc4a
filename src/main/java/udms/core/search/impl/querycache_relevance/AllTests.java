package udms.core.search.impl.querycache_relevance;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * AllTests is the test suite for all the test methods in the querycache_relevance package
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ TestCTSGroupMapper.class, TestQueryCacheImpl.class, TestTableQueryMapper.class })
public class AllTests {
}
