/*
 * Each getter first finds the child with getNode, then checks its node kind before reading it, so
 * a caller gets either a value of the stated type or an exception naming the field.
 */
package udms.core.utils.json;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Typed field access on a JSON object. Each getter throws JsonFormatException when the field is
 * missing or has the wrong type (a JSON null counts as a wrong type).
 */
public class JsonUtil {

    private static JsonNode getNode(JsonNode node, String field) {
        JsonNode child = node.get(field);
        // get returns null only when the field is absent or when node is not an object; a JSON
        // null is a NullNode and passes here.
        if (child == null) {
            throw new JsonFormatException("Missing field: " + field);
        }
        return child;
    }

    private static JsonFormatException wrongType(String field, String type) {
        return new JsonFormatException("Field " + field + " is not " + type);
    }

    public static String getString(JsonNode node, String field) {
        JsonNode child = getNode(node, field);
        if (!child.isTextual()) {
            throw wrongType(field, "a string");
        }
        return child.getTextValue();
    }

    public static int getInt(JsonNode node, String field) {
        JsonNode child = getNode(node, field);
        // isInt is true only for integer literals that fit an int: 3000000000 or 2.0 are rejected.
        if (!child.isInt()) {
            throw wrongType(field, "an int");
        }
        return child.getIntValue();
    }

    public static double getDouble(JsonNode node, String field) {
        JsonNode child = getNode(node, field);
        // Any numeric node passes, so an integer field 3 returns 3.0; a quoted "3.5" is rejected.
        if (!child.isNumber()) {
            throw wrongType(field, "a number");
        }
        return child.getDoubleValue();
    }

    /**
     * Accepts a JSON boolean or the text "true"/"false" (PropertyValue.getModify is written as
     * text).
     */
    public static boolean getBoolean(JsonNode node, String field) {
        JsonNode child = getNode(node, field);
        if (child.isBoolean()) {
            return child.getBooleanValue();
        }
        if (child.isTextual()) {
            String text = child.getTextValue();
            // Only the exact lowercase words match; "True" or "1" fall through to the exception.
            if ("true".equals(text)) {
                return true;
            }
            if ("false".equals(text)) {
                return false;
            }
        }
        throw wrongType(field, "a boolean");
    }

    public static ObjectNode getObject(JsonNode node, String field) {
        JsonNode child = getNode(node, field);
        if (!child.isObject()) {
            throw wrongType(field, "an object");
        }
        // The cast returns the node inside the tree, not a copy, so changes to it show in node;
        // getArray behaves the same.
        return (ObjectNode) child;
    }

    public static ArrayNode getArray(JsonNode node, String field) {
        JsonNode child = getNode(node, field);
        if (!child.isArray()) {
            throw wrongType(field, "an array");
        }
        return (ArrayNode) child;
    }
}
