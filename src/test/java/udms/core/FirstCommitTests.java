package udms.core;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

import udms.core.DIndex.node.TestNode;
import udms.core.DIndex.node.TestNodeContext;
import udms.core.DIndex.util.TestCircularList;
import udms.core.DIndex.util.TestClassUtil;
import udms.core.DIndex.util.TestCollectionUtil;
import udms.core.DIndex.util.TestDIndexConfiguration;
import udms.core.DIndex.util.TestDefaultNameSpaceImpl;
import udms.core.DIndex.util.TestFileUtil;
import udms.core.monitor.CollectorUtilsTest;

/**
 * The first commit's own tests, which live beside the code in src/main/java, run by the build.
 */
@RunWith(Suite.class)
@SuiteClasses({ CollectorUtilsTest.class, TestCircularList.class, TestClassUtil.class, TestCollectionUtil.class,
        TestDIndexConfiguration.class, TestDefaultNameSpaceImpl.class, TestFileUtil.class, TestNode.class,
        TestNodeContext.class })
public class FirstCommitTests {
}
