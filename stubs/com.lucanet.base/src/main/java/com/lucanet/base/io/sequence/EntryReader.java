package com.lucanet.base.io.sequence;

import com.lucanet.base.io.bytes.RRandomAccessByteTunnel;
import com.lucanet.base.io.entry.REntryTunnel;

import java.io.IOException;

/**
 * Stand-in internals: one entry of a container file, read as a slice of the file.
 */
final class EntryReader implements REntryTunnel {

    private final RRandomAccessByteTunnel file;
    private final long start;
    private final long length;
    private long position;

    EntryReader(RRandomAccessByteTunnel file, long start, long length) {
        this.file = file;
        this.start = start;
        this.length = length;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (count == 0) {
            return 0;
        }
        if (position >= length) {
            return -1;
        }
        file.position(start + position);
        int n = file.read(buffer, offset, (int) Math.min(count, length - position));
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public long size() {
        return length;
    }

    @Override
    public void position(long position) {
        this.position = position;
    }

    /**
     * Does nothing: the file belongs to the sequence reader.
     */
    @Override
    public void close() {
    }
}
