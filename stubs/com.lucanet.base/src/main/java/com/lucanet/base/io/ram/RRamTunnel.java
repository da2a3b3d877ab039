package com.lucanet.base.io.ram;

import com.lucanet.base.io.bytes.RRandomAccessByteTunnel;

import java.io.IOException;

/**
 * Stand-in for the base library's readable in-memory tunnel.
 */
public interface RRamTunnel extends RRandomAccessByteTunnel {

    /**
     * Returns the bytes from the current position to the end and moves to the end.
     */
    byte[] readRemaining() throws IOException;
}
