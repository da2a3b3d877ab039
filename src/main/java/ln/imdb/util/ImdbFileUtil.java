/*
 * Static helpers for deleting and renaming files. Each turns a false result from java.io.File into
 * an IllegalStateException naming the file, so callers never check booleans.
 */
package ln.imdb.util;

import java.io.File;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class ImdbFileUtil {

    public static void removeFile(final File file) {
        try {
            // A missing file counts as removed, so repeated calls are harmless. Only a failed
            // delete of an existing file throws.
            if (!file.exists() || file.delete()) {
                return;
            }
            throw new IllegalStateException("failed to remove file " + file);
        } catch(final IllegalStateException error) {
            throw passThrough(error);
        }
    }

    public static void renameFileOrThrow(final File oldFile, final File newFile) {
        try {
            if (!oldFile.renameTo(newFile)) {
                throw new IllegalStateException("Failed to rename " + oldFile + " into " + newFile);
            }
        } catch (final IllegalStateException e) {
        	throw passThrough(e);
        }
    }

	public static void removeFileIfNotTheSameAs(final @NotNull File old, final @NotNull File newFile) {
		try {
			// File.equals compares abstract pathnames, so two different spellings of one path
			// still count as different and the old one is deleted.
			if (!Objects.equals(old, newFile)) {
				removeFile(old);
			}
		} catch (final IllegalStateException e) {
        	throw passThrough(e);
		}
	}

	private static IllegalStateException passThrough(final IllegalStateException error) {
			return error;
	}

}
