/*
 * Reports a rejected feature value using two strings. getMessage chooses between a type-mismatch
 * text and a length-limit text depending on whether originalType is null.
 */
package udms.core.repository.exception;

public class IllegalFeatureValueException extends RepositoryException {

    /**
     * Expected type. A null value here selects the length-limit message in getMessage.
     */
    private final String originalType;

    /**
     * Describes the offending value. It is printed in both message forms.
     */
    private final String valueType;

    public IllegalFeatureValueException(String originalType, String valueType) {
        this.originalType = originalType;
        this.valueType = valueType;
    }

    public String getOriginalType() {
        return originalType;
    }

    public String getValueType() {
        return valueType;
    }

    @Override
    public String getMessage() {
        StringBuilder message = new StringBuilder();

        // For example, originalType "int" and valueType "abc" give "Value <abc> doesn't match Type
        // <int>". With originalType null and valueType "text", the else branch gives "Max length
        // of text is 64K".
        if(originalType != null) {
            message.append("Value <");
            message.append(valueType);
            message.append("> doesn't match ");
            message.append("Type <");
            message.append(originalType);
            message.append(">");
        } else {
            // Without an original type the value was rejected for its length
            message.append(new StringBuilder("Max length of ").append(valueType).append(" is 64K").toString());
        }

        return message.toString();
    }

}
