/*
 * Static facade over the MD5, AES and DES helpers: each method forwards its arguments unchanged
 * and turns any exception from the helper into an EncryptException or DecryptException that
 * carries only the algorithm name. The helper's exception is not attached as the cause, so callers
 * learn which algorithm failed but not why. The main method is a manual AES round trip on a byte
 * payload.
 */
package udms.core.security.encryption;

import org.apache.hadoop.hbase.util.Bytes;

import udms.core.security.encryption.algorithm.AES;
import udms.core.security.encryption.algorithm.DES;
import udms.core.security.encryption.algorithm.MD5;
import udms.core.security.encryption.exception.DecryptException;
import udms.core.security.encryption.exception.EncryptException;

/**
 * 加密解密类
 * 
 */

public class EncryptUtils {
	/**
	 * 获取密码的MD5哈希字符串
	 * 
	 * @param password
	 */
	public static String encryptPwd(String password) {
		// Unlike the cipher methods, no catch wraps this call, so anything the hash helper throws
		// passes straight through.
		return MD5.getHash(password);
	}

	/**
	 * AES加密, 使用参数指定的key
	 * 
	 * @param data
	 * @param key
	 * @throws EncryptException
	 */
	public static String encryptAES(String data, String key)
			throws EncryptException {
		try {
			// Any exception, runtime ones included, becomes EncryptException("AES"), so a bad key
			// and bad input look the same to callers.
			return AES.encrypt(data, key);
		} catch (Exception e) {
			throw new EncryptException("AES");
		}
	}

	/**
	 * AES加密, 使用参数指定的key
	 * 
	 * @param data
	 * @param key
	 */
	public static byte[] encryptAES(byte[] data, String key)
			throws EncryptException {
		try {
			return AES.encrypt(data, key);
		} catch (Exception e) {
			throw new EncryptException("AES");
		}
	}

	/**
	 * AES解密
	 * 
	 * @param encrypted
	 * @param key
	 */
	public static String decryptAES(String encrypted, String key)
			throws DecryptException {
		try {
			return AES.decrypt(encrypted, key);
		} catch (Exception e) {
			throw new DecryptException("AES");
		}
	}

	/**
	 * AES解密
	 * 
	 * @param encryptedData
	 * @param key
	 */
	public static byte[] decryptAES(byte[] encryptedData, String key)
			throws DecryptException {
		try {
			return AES.decrypt(encryptedData, key);
		} catch (Exception e) {
			throw new DecryptException("AES");
		}
	}

	/**
	 * DES加密
	 * 
	 * @param data
	 * @param key
	 */
	public static String encryptDES(String data, String key)
			throws EncryptException {
		try {
			return DES.encrypt(data, key);
		} catch (Exception e) {
			throw new EncryptException("DES");
		}
	}

	/**
	 * DES解密
	 * 
	 * @param encrypted
	 * @param key
	 */
	public static String decryptDES(String encrypted, String key)
			throws DecryptException {
		try {
			return DES.decrypt(encrypted, key);
		} catch (Exception e) {
			throw new DecryptException("DES");
		}
	}

	/**
	 * Builds a 200-character string by repeating a two-character text 100 times, encrypts its
	 * bytes with AES and decrypts them with the same key.
	 */
	public static void main(String[] args) {
		String tmp = "测试";
		int times = 100;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < times; i++) {
			sb.append(tmp);
		}
		String content = sb.toString();

		// Bytes.toBytes encodes the string as UTF-8, so the payload is the UTF-8 bytes of the
		// repeated text.
		byte[] data = Bytes.toBytes(content);
		String key = "ab23ef321c3d";
		System.out.println(new StringBuilder("Before: ").append(content)
				.toString());
		byte[] encrypted = null;
		byte[] decrypted = null;
		try {
			encrypted = encryptAES(data, key);
			decrypted = decryptAES(encrypted, key);
		} catch (EncryptException e) {
			e.printStackTrace();
		} catch (DecryptException e) {
			e.printStackTrace();
		}
		// Comparing this output with the Before line shows whether the round trip restored the
		// content.
		System.out.println(new StringBuilder("After: ").append(
				Bytes.toString(decrypted)).toString());
	}
}
