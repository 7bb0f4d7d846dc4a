/*
 * Static guard that throws IllegalArgumentException naming a null argument.
 */
package udms.core.utils;

/**
 * 인자 체크
 */
public class ArgumentValidator {

	public static void notNull(Object obj, String argName) {
		if (obj == null) {
			throw new IllegalArgumentException("Null arg: " + argName);
		}
	}

}
