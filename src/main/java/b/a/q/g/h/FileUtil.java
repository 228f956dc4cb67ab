/*
 * Reads a whole file into memory at once. Failures are logged and returned as null, so callers
 * must check for null.
 */
package b.a.q.g.h;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

    /** The file's bytes, or null when it can't be read. */
    public static byte[] readBytes(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            ErrorLogger.logError("FileUtil", "Can't read " + path, e);
            return null;
        }
    }
}
