package com.lucanet.base.io.bytes;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the base library's writable byte target with a movable write position. close()
 * may be called more than once.
 */
public interface WRandomAccessByteTunnel extends Closeable {

    /**
     * Writes length bytes of buffer from offset at the current position and advances past them,
     * overwriting what was there.
     */
    void write(byte[] buffer, int offset, int length) throws IOException;

    long size() throws IOException;

    /**
     * Sets where the next write starts.
     */
    void position(long position) throws IOException;
}
