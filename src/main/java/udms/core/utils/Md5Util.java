package udms.core.utils;

import udms.core.security.encryption.algorithm.MD5;

/**
 * MD5 of a string as lower-case hex.
 */
public class Md5Util {

    public static String getMD5Str(String str) {
        return MD5.getHash(str);
    }
}
