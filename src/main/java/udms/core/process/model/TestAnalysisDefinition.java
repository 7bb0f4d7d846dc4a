/*
 * Checks the JSON round trip of AnalysisDefinition. A definition without a CTS name must fail to
 * serialize, and a populated one must serialize to the same bytes twice. Bytes parsed into a fresh
 * instance must also equal the source definition.
 */
package udms.core.process.model;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

import udms.core.process.model.impl.AnalysisDefinition;

public class TestAnalysisDefinition
{
    private static Logger _log = Logger.getLogger(TestAnalysisDefinition.class);

    /**
     * JUnit 4 builds a new test instance for each test method, so clearing the CTS name on this
     * field in testFromJson_1 cannot leak into testFromJson_2.
     */
    private AnalysisDefinition _adef = TestDefinitionConverter.newAnalysisDefinition();

    /**
     * no ctsname,so toJson will raise NullPointerException
     */
    @Test(expected = NullPointerException.class)
    public void testToJson_1()
    {
        AnalysisDefinition ad = new AnalysisDefinition();

        ad.toJson();
    }

    /**
     * test for normal data
     */
    @Test
    public void testToJson_2()
    {
        AnalysisDefinition ad = TestDefinitionConverter
                .newAnalysisDefinition();

        // Serializing one unchanged object twice must give identical output. The lengths are
        // compared first, so the loop below cannot read past the end of json2.
        byte[] json1 = ad.toJson();
        byte[] json2 = ad.toJson();

        Assert.assertTrue(
                "json bytes array length is not equal!",
                json1.length == json2.length);

        for (int i = 0; i < json1.length; i++)
        {
            Assert.assertTrue("bytes is not equal",
                    json1[i] == json2[i]);
        }
    }

    /**
     * test for data : no cts name set
     */
    @Test(expected = RuntimeException.class)
    public void testFromJson_1()
    {
        _adef.setCTSName(null);

        // The test expects a RuntimeException, which NullPointerException also is, so it passes
        // whether the failure comes from toJson here or from fromJson below.
        byte[] jsonBytes = _adef.toJson();

        AnalysisDefinition ad = new AnalysisDefinition();

        ad.fromJson(jsonBytes);
    }

    /**
     * invoke toJson to get bytes ,then parse it!
     */
    @Test
    public void testFromJson_2()
    {
        byte[] jsonBytes = _adef.toJson();

        AnalysisDefinition ad = new AnalysisDefinition();

        ad.fromJson(jsonBytes);

        // ad and _adef are separate objects, so this check relies on AnalysisDefinition.equals
        // comparing content rather than identity.
        Assert.assertTrue("convert from the json bytes success",
                ad.equals(_adef));
    }
}
