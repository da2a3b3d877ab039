package com.lucanet.base.io.sequence;

import com.lucanet.base.io.bytes.WRandomAccessByteTunnel;
import com.lucanet.base.io.entry.WEntryTunnel;

import java.io.IOException;

/**
 * Stand-in internals: appends entries to a container file.
 */
final class SequenceWriter implements WSequenceTunnel {

    private final WRandomAccessByteTunnel file;
    private EntryWriter current;

    SequenceWriter(WRandomAccessByteTunnel file) {
        this.file = file;
    }

    @Override
    public WEntryTunnel append() throws IOException {
        if (current != null) {
            current.close();
        }
        current = new EntryWriter(file, file.size());
        return current;
    }

    @Override
    public void close() throws IOException {
        try {
            if (current != null) {
                current.close();
            }
        } finally {
            file.close();
        }
    }
}
