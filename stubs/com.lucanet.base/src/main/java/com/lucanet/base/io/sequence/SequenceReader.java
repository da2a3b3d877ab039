package com.lucanet.base.io.sequence;

import com.lucanet.base.io.bytes.RRandomAccessByteTunnel;
import com.lucanet.base.io.entry.REntryTunnel;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in internals: walks the entries of a container file.
 */
final class SequenceReader implements RSequenceTunnel {

    private final RRandomAccessByteTunnel file;
    private long nextStart;

    SequenceReader(RRandomAccessByteTunnel file) {
        this.file = file;
    }

    @Override
    public boolean hasNext() throws IOException {
        return nextStart < file.size();
    }

    @Override
    public REntryTunnel next() throws IOException {
        byte[] header = new byte[SequenceTunnels.HEADER];
        file.position(nextStart);
        int done = 0;
        while (done < header.length) {
            int n = file.read(header, done, header.length - done);
            if (n < 0) {
                throw new EOFException("no entry at " + nextStart);
            }
            done += n;
        }
        long length = ByteBuffer.wrap(header).getLong();
        long dataStart = nextStart + SequenceTunnels.HEADER;
        if (length < 0 || length > file.size() - dataStart) {
            throw new IOException("damaged or unfinished entry at " + nextStart);
        }
        nextStart = dataStart + length;
        return new EntryReader(file, dataStart, length);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
