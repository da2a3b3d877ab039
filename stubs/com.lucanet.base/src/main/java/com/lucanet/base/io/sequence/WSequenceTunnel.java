package com.lucanet.base.io.sequence;

import com.lucanet.base.io.entry.WEntryTunnel;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the base library's appender to a container file of entries. Closing it closes the
 * open entry and the file.
 */
public interface WSequenceTunnel extends Closeable {

    /**
     * Starts a new entry at the end of the file, closing the previous one first. Its length is
     * recorded when it is closed.
     */
    WEntryTunnel append() throws IOException;
}
