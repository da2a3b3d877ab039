package com.lucanet.base.io.entry;

import com.lucanet.base.io.bytes.WRandomAccessByteTunnel;

/**
 * Stand-in for the base library's writable entry of a container file; positions are relative to
 * the entry's start.
 */
public interface WEntryTunnel extends WRandomAccessByteTunnel {
}
