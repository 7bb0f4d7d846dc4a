package udms.core.utils.json;

/**
 * Unchecked: a JSON field is missing or has the wrong type.
 */
public class JsonFormatException extends RuntimeException {

    public JsonFormatException(String message) {
        super(message);
    }
}
