package com.lucanet.file;

/**
 * Stand-in for the base library's path of a file or directory.
 */
public interface FileSystemPath {

    /**
     * Returns the last segment of the path.
     */
    String name();
}
