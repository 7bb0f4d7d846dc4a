/*
 * Round-trips Serializable objects through Java serialization in memory; callers cast the result
 * of byteToObject.
 */
package udms.core.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of objects to and from byte arrays; failures come out unchecked.
 */
public class ObjectUtils {

    public static byte[] objectToByte(Object object) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(object);
            // Closing flushes the stream's buffered block data; reading bos before this would give
            // truncated bytes.
            out.close();
            return bos.toByteArray();
        } catch (IOException e) {
            // Includes NotSerializableException when the object graph holds a type that is not
            // Serializable.
            throw new RuntimeException(e);
        }
    }

    public static Object byteToObject(byte[] bytes) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            // Raised when the bytes name a class that is not on this classpath.
            throw new RuntimeException(e);
        }
    }
}
