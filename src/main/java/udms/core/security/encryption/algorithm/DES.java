package udms.core.security.encryption.algorithm;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES/ECB/PKCS5Padding. The 8-byte key is taken from the MD5 digest of the key string, so the
 * same key string gives the same key on every JVM. String forms take UTF-8 text and give Base64.
 */
public class DES {

    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static byte[] doFinal(int mode, byte[] data, String key) throws Exception {
        byte[] keyBytes = Arrays.copyOf(MD5.digest(key.getBytes(UTF8)), 8);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(keyBytes, "DES"));
        return cipher.doFinal(data);
    }

    public static String encrypt(String data, String key) throws Exception {
        return Base64.getEncoder().encodeToString(doFinal(Cipher.ENCRYPT_MODE, data.getBytes(UTF8), key));
    }

    public static String decrypt(String encrypted, String key) throws Exception {
        return new String(doFinal(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encrypted), key), UTF8);
    }
}
