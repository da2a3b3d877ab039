package com.lucanet.file;

import java.nio.file.Path;

/**
 * Stand-in internals: a file path of the default file system.
 */
final class LocalFile extends LocalPath implements FilePath {

    LocalFile(Path path) {
        super(path);
    }
}
