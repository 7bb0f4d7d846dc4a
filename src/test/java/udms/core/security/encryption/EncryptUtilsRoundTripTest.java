package udms.core.security.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/**
 * Round trips as the program makes them: the key is passed again as a string at decryption,
 * as HBaseStoreAccess does with the CTS name.
 */
public class EncryptUtilsRoundTripTest {

    private static final String DATA = "some text : 一些数据";

    @Test
    public void md5IsStandardLowerCaseHex() {
        // The admin password "123" is stored as this hash and compared at login.
        assertEquals("202cb962ac59075b964b07152d234b70", EncryptUtils.encryptPwd("123"));
    }

    @Test
    public void aesStringRoundTrip() throws Exception {
        String encrypted = EncryptUtils.encryptAES(DATA, "123456");
        assertEquals(DATA, EncryptUtils.decryptAES(encrypted, new String("123456")));
    }

    @Test
    public void aesBytesRoundTripWithCtsNameKey() throws Exception {
        byte[] data = DATA.getBytes("UTF-8");
        byte[] encrypted = EncryptUtils.encryptAES(data, "ns:cts");
        assertFalse(Arrays.equals(data, encrypted));
        assertArrayEquals(data, EncryptUtils.decryptAES(encrypted, "ns:cts"));
    }

    @Test
    public void aesKeyIsDerivedTheSameEveryTime() throws Exception {
        // AES-128-ECB with key MD5("123456"), as openssl gives it. A key that changed between runs
        // would make stored features undecryptable.
        assertEquals("XkwH9QuNyDhIwcVgc2zdMQ==", EncryptUtils.encryptAES("abc", "123456"));
    }

    @Test
    public void desStringRoundTrip() throws Exception {
        String encrypted = EncryptUtils.encryptDES(DATA, "123456");
        assertEquals(DATA, EncryptUtils.decryptDES(encrypted, "123456"));
    }
}
