package com.lucanet.base.io.ram;

import com.lucanet.base.io.bytes.WRandomAccessByteTunnel;

import java.io.IOException;

/**
 * Stand-in for the base library's writable in-memory tunnel.
 */
public interface WRamTunnel extends WRandomAccessByteTunnel {

    /**
     * Writes the code point in UTF-8. Surrogate code points (0xD800-0xDFFF) are written like any
     * other 3-byte code point, so lone surrogates are allowed.
     *
     * @throws IllegalArgumentException if codePoint is not in 0..0x10FFFF
     */
    void writeCodePoint(int codePoint) throws IOException;

    /**
     * Returns a reader, at position 0, over a copy of the bytes written so far.
     */
    RRamTunnel start();
}
