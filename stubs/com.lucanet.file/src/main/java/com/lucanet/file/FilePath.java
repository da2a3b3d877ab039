package com.lucanet.file;

import java.nio.file.Path;

/**
 * Stand-in for the base library's path of a file.
 */
public interface FilePath extends FileSystemPath {

    static FilePath of(String absolutePath) {
        return new LocalFile(Path.of(absolutePath));
    }
}
