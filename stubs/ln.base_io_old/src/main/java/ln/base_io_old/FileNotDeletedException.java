package ln.base_io_old;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the base library's error for a file or directory that could not be deleted.
 */
public class FileNotDeletedException extends IOException {

    private static final long serialVersionUID = 1L;

    public FileNotDeletedException(File file) {
        super("could not delete " + file);
    }
}
