package com.lucanet.base.io.bytes;

import java.io.IOException;

/**
 * Stand-in for the base library's readable byte source with a movable read position.
 */
public interface RRandomAccessByteTunnel extends RByteTunnel {

    long size() throws IOException;

    /**
     * Sets where the next read starts.
     */
    void position(long position) throws IOException;
}
