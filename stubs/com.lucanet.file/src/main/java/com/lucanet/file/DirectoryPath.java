package com.lucanet.file;

import com.lucanet.base.io.sugar.IoIterable;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Stand-in for the base library's path of a directory.
 */
public interface DirectoryPath extends FileSystemPath {

    static DirectoryPath of(String absolutePath) {
        return new LocalDirectory(Path.of(absolutePath));
    }

    /**
     * Returns the files and directories directly inside this one, in no particular order.
     */
    IoIterable<FileSystemPath> children() throws IOException;
}
