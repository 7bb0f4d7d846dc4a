/*
 * Checked exception whose message is a fixed decrypt-failure prefix followed by the algorithm name
 * passed in.
 */
package udms.core.security.encryption.exception;

public class DecryptException extends Exception {
	private static final long serialVersionUID = -4924125876757247069L;

	public DecryptException(String algor) {
		super(new StringBuilder("Decrypt Failed : ").append(algor).toString());
	}
}
