package udms.core.security.encryption.algorithm;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string (UTF-8) as 32 lower-case hex characters; stored as the password hash.
 */
public class MD5 {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String getHash(String data) {
        byte[] digest = digest(data.getBytes(UTF8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * The 16-byte MD5 digest; AES and DES derive their keys from it.
     */
    static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
