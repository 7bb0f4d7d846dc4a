/*
 * Holds one ObjectMapper with default settings for all calls, which works because a configured
 * mapper can be shared between threads; reading yields a tree, writing yields bytes.
 */
package udms.core.utils.json;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads and writes JSON trees (Jackson 1.x).
 */
public class JsonFormat {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static JsonNode deserialize(InputStream inputStream) throws IOException {
        return MAPPER.readTree(inputStream);
    }

    public static byte[] serializeAsBytes(JsonNode node) throws IOException {
        return MAPPER.writeValueAsBytes(node);
    }
}
