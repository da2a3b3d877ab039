package com.lucanet.base.io.sequence;

import com.lucanet.base.io.bytes.RRandomAccessByteTunnel;
import com.lucanet.base.io.bytes.WRandomAccessByteTunnel;

import java.io.IOException;

/**
 * Stand-in for the base library's container format: a file is a row of entries, each an 8-byte
 * big-endian length followed by that many bytes. An entry still being written has length -1.
 */
public final class SequenceTunnels {

    /** Bytes of the length in front of each entry. */
    static final int HEADER = 8;

    private SequenceTunnels() {
    }

    /**
     * Returns a reader over all entries of file; closing it closes file.
     */
    public static RSequenceTunnel read(RRandomAccessByteTunnel file) throws IOException {
        return new SequenceReader(file);
    }

    /**
     * Returns an appender to file that keeps its existing entries; closing it closes file.
     */
    public static WSequenceTunnel update(WRandomAccessByteTunnel file) throws IOException {
        return new SequenceWriter(file);
    }
}
