/*
 * Whole-file UTF-8 text reads and writes by path.
 */
package files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileStore {
    private FileStore() {
    }

    /** Returns the file's text, or null when it does not exist. */
    public static String read(String fileName) throws IOException {
        File file = new File(fileName);
        if (!file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void write(String fileName, String content) throws IOException {
        File file = new File(fileName);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
