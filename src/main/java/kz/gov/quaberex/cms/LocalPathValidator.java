package kz.gov.quaberex.cms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

/**
 * Accepts only paths that exist on this machine's own disks. A null or blank path is left to the
 * caller's own checks.
 */
public class LocalPathValidator {

    public static void requireLocalPath(String path) throws IOException {
        if (path == null || path.trim().isEmpty()) {
            return;
        }
        if (path.startsWith("\\\\") || path.startsWith("//")) {
            throw new IOException("Network path: " + path);
        }
        try {
            if (!Files.exists(Paths.get(path))) {
                throw new IOException("No such path: " + path);
            }
        } catch (InvalidPathException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
