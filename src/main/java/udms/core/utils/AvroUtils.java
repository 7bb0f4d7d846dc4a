/*
 * Parses the protocol file at a filesystem path, turning an IOException into an unchecked
 * exception whose message names that path.
 */
package udms.core.utils;

import java.io.File;
import java.io.IOException;

import org.apache.avro.Protocol;

/**
 * Loads an Avro protocol (.avpr) file.
 */
public class AvroUtils {

    public static Protocol getProtocol(String path) {
        try {
            return Protocol.parse(new File(path));
        } catch (IOException e) {
            throw new RuntimeException("Error reading protocol " + path, e);
        }
    }
}
