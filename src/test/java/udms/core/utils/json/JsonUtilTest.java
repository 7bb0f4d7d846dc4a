package udms.core.utils.json;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

public class JsonUtilTest {

    private static JsonNode parse(String json) throws Exception {
        return JsonFormat.deserialize(new ByteArrayInputStream(json.getBytes("UTF-8")));
    }

    @Test(expected = JsonFormatException.class)
    public void missingFieldThrows() throws Exception {
        JsonUtil.getString(parse("{\"name\":\"a\"}"), "ctsName");
    }

    @Test(expected = JsonFormatException.class)
    public void nullFieldThrows() throws Exception {
        // IndexDefinition writes a null CTS name as JSON null; reading it back must fail.
        JsonUtil.getString(parse("{\"ctsName\":null}"), "ctsName");
    }

    @Test
    public void textualBooleanIsRead() throws Exception {
        // PropertyValue.getModify is written as the text "true"/"false".
        assertTrue(JsonUtil.getBoolean(parse("{\"modify\":\"true\"}"), "modify"));
        assertFalse(JsonUtil.getBoolean(parse("{\"modify\":\"false\"}"), "modify"));
    }
}
