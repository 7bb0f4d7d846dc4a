package udms.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream into a byte array; the stream is closed.
 */
public class ByteStreamConverter {

    public static byte[] toBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FileNameUtil.writeTo(inputStream, bos);
        return bos.toByteArray();
    }
}
