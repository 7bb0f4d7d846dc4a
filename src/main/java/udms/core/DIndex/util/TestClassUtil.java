package udms.core.DIndex.util;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class TestClassUtil {
    private static Logger logger = Logger.getLogger(TestClassUtil.class);
    /**
     * Test cases for forName. Loading an existing class succeeds,
     * an unknown class name throws a RuntimeException.
     */
    @Test
    public void test_ForName_1() {
        logger.info(YClass.class.getCanonicalName());
        // Passes as long as no exception is thrown; there is no assertion.
        ClassUtil.forName(YClass.class.getCanonicalName(), TestClassUtil.class); // give correct name
    }

    @Test(expected = RuntimeException.class)
    public void test_ForName_2() {
        // A name that cannot be resolved to a class must surface as a RuntimeException.
        ClassUtil.forName("aaa", TestClassUtil.class); // give wrong name
    }

    @Test(expected = IllegalStateException.class)
    public void test_ForName_3() {
        // Naming ClassUtil itself is expected to fail with IllegalStateException.
        ClassUtil.forName(ClassUtil.class.getCanonicalName(), TestClassUtil.class);
    }

    //field exists
    @Test
    public void test_GetPrivateFieldValue_1(){
        YClass object=new YClass();
        // Reads the private field "value" by name; the YClass instance is expected to hold 10 there.
        Assert.assertEquals(ClassUtil.getPrivateFieldValue(object,"value"),10);
    }

    //field is not available
    @Test(expected = RuntimeException.class)
    public void test_GetPrivateFieldValue_2(){
        YClass object=new YClass();
        // An unknown field name must throw before the assertion is reached.
        Assert.assertEquals(ClassUtil.getPrivateFieldValue(object,"b"),10);
    }

    //test for normal conditions
    @Test
    public void test_NewInstance(){
        YClass c= ClassUtil.newInstance(YClass.class);
    }
    //test for abnormal conditions
    @Test(expected = RuntimeException.class)
    public void test_NewInstance_2(){
        // A null class must raise a RuntimeException.
        YClass c= ClassUtil.newInstance(null);
    }
}
