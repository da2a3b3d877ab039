package ln.base_io_old.util.filehandling;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ln.base_io_old.FileNotDeletedException;

/**
 * Stand-in for the base library's file helpers.
 */
public final class FileSupport {

    private FileSupport() {
    }

    /**
     * Creates the directory and any missing parents; an existing directory is fine.
     */
    public static void createDirectoryWithParentStructure(File directory) throws IOException {
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("could not create directory " + directory);
        }
    }

    /**
     * Creates the file, empty, with any missing parent directories; an existing file is kept as
     * it is.
     */
    public static void createFileWithParentStructure(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            createDirectoryWithParentStructure(parent);
        }
        if (!file.createNewFile() && !file.isFile()) {
            throw new IOException("could not create file " + file);
        }
    }

    /**
     * Deletes a file or an empty directory; an absent file is no error.
     */
    public static void deleteFile(File file) throws FileNotDeletedException {
        deleteFile(file, false);
    }

    /**
     * Deletes a file or directory, with recursive also everything in the directory; an absent
     * file is no error. A symbolic link is deleted itself, not followed.
     */
    public static void deleteFile(File file, boolean recursive) throws FileNotDeletedException {
        if (recursive && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child, true);
                }
            }
        }
        if (!file.delete() && file.exists()) {
            throw new FileNotDeletedException(file);
        }
    }

    /**
     * Returns the GZIP-compressed bytes.
     */
    public static byte[] gZip(byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Returns the bytes that {@link #gZip} compressed.
     *
     * @throws UncheckedIOException if the data is not GZIP
     */
    public static byte[] gUnzip(byte[] data) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
