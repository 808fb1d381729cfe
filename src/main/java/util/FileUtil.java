package util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File helpers of the tile storage classes.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /** Reads the whole file at the path; throws when it can't be read. */
    public static byte[] readBytes(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }
}
