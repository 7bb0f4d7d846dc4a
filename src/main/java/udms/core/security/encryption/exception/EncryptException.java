/*
 * Checked exception whose message is a fixed encrypt-failure prefix followed by the algorithm name
 * passed in.
 */
package udms.core.security.encryption.exception;

public class EncryptException extends Exception {
	private static final long serialVersionUID = -4924125876757247069L;

	public EncryptException(String algor) {
		super(new StringBuilder("Encrypt Failed : ").append(algor).toString());
	}
}
