package com.lucanet.base.io.entry;

import com.lucanet.base.io.bytes.RRandomAccessByteTunnel;

/**
 * Stand-in for the base library's readable entry of a container file; positions are relative to
 * the entry's start.
 */
public interface REntryTunnel extends RRandomAccessByteTunnel {
}
