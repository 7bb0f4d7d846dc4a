/*
 * JUnit round-trip tests: AES and DES must each decrypt their own output back to the original
 * mixed ASCII and Chinese text, while the MD5 test only checks that hashing does not throw.
 */
package udms.core.security.encryption;

import java.security.NoSuchAlgorithmException;

import org.junit.Assert;
import org.junit.Test;

import udms.core.security.encryption.exception.DecryptException;
import udms.core.security.encryption.exception.EncryptException;

public class TestEncryptUtils {
	@Test
	public void testEncryptPwd() throws NoSuchAlgorithmException {
		String password = "123456";
		EncryptUtils.encryptPwd(password);
	}

	@Test
	public void testAES() throws EncryptException, DecryptException {
		String data = "some text : 一些数据";
		String password = "123456";
		String pwd = "123456";
		// The two key variables hold the same text, so the assertion holds only if decryption with
		// an equal key restores the input exactly.
		Assert.assertEquals(data, EncryptUtils.decryptAES(
				EncryptUtils.encryptAES(data, password), pwd));
	}

	@Test
	public void testDES() throws DecryptException, EncryptException {
		String data = "some text : 一些数据";
		String password = "123456";
		String pwd = "123456";
		Assert.assertEquals(data, EncryptUtils.decryptDES(
				EncryptUtils.encryptDES(data, password), pwd));
	}
}
