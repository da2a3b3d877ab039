package com.lucanet.base.io.bytes;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the base library's readable byte source. close() may be called more than once.
 */
public interface RByteTunnel extends Closeable {

    /**
     * Reads up to length bytes into buffer at offset and advances past them.
     *
     * @return the number of bytes read, or -1 at the end
     */
    int read(byte[] buffer, int offset, int length) throws IOException;
}
