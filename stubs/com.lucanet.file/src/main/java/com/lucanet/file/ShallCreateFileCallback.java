package com.lucanet.file;

/**
 * Stand-in for the base library's decision whether opening a missing file may create it.
 */
@FunctionalInterface
public interface ShallCreateFileCallback {

    /** Creates any missing file. */
    ShallCreateFileCallback CREATE = file -> true;

    /**
     * Called only when file does not exist.
     */
    boolean shallCreate(FilePath file);
}
