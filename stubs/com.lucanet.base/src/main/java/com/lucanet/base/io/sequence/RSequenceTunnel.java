package com.lucanet.base.io.sequence;

import com.lucanet.base.io.entry.REntryTunnel;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the base library's reader of a container file of entries. Closing it closes the
 * file.
 */
public interface RSequenceTunnel extends Closeable {

    boolean hasNext() throws IOException;

    /**
     * Returns the next entry. It reads from the same file, so it is usable until this reader is
     * closed.
     *
     * @throws IOException also if the entry is damaged or was never finished
     */
    REntryTunnel next() throws IOException;
}
