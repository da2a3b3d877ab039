package com.lucanet.file;

import java.nio.file.Path;

/**
 * Stand-in internals: a path of the default file system.
 */
abstract class LocalPath implements FileSystemPath {

    final Path path;

    LocalPath(Path path) {
        this.path = path;
    }

    @Override
    public String name() {
        Path name = path.getFileName();
        return name == null ? "" : name.toString();
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
