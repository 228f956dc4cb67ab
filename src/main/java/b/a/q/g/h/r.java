package b.a.q.g.h;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class r {

    /** The file's bytes, or null when it can't be read. */
    public static byte[] c(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            ErrorLogger.logError("r", "Can't read " + path, e);
            return null;
        }
    }
}
