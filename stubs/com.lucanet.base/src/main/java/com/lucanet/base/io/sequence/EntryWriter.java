package com.lucanet.base.io.sequence;

import com.lucanet.base.io.bytes.WRandomAccessByteTunnel;
import com.lucanet.base.io.entry.WEntryTunnel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in internals: a new entry at the end of a container file. Its length header says -1
 * until close() writes the real length.
 */
final class EntryWriter implements WEntryTunnel {

    private final WRandomAccessByteTunnel file;
    private final long start;
    private long position;
    private long extent;
    private boolean closed;

    EntryWriter(WRandomAccessByteTunnel file, long start) throws IOException {
        this.file = file;
        this.start = start;
        writeLength(-1);
    }

    private void writeLength(long length) throws IOException {
        file.position(start);
        file.write(ByteBuffer.allocate(SequenceTunnels.HEADER).putLong(length).array(), 0, SequenceTunnels.HEADER);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("entry already closed");
        }
        file.position(start + SequenceTunnels.HEADER + position);
        file.write(buffer, offset, length);
        position += length;
        extent = Math.max(extent, position);
    }

    @Override
    public long size() {
        return extent;
    }

    @Override
    public void position(long position) {
        this.position = position;
    }

    /**
     * Records the entry's length; later calls do nothing.
     */
    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            writeLength(extent);
        }
    }
}
