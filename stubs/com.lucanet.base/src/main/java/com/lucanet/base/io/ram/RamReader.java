package com.lucanet.base.io.ram;

import java.util.Arrays;

/**
 * Stand-in internals: reads a byte array.
 */
final class RamReader implements RRamTunnel {

    private final byte[] bytes;
    private int position;

    RamReader(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        if (position >= bytes.length) {
            return -1;
        }
        int n = Math.min(length, bytes.length - position);
        System.arraycopy(bytes, position, buffer, offset, n);
        position += n;
        return n;
    }

    @Override
    public byte[] readRemaining() {
        int from = Math.min(position, bytes.length);
        position = Math.max(position, bytes.length);
        return Arrays.copyOfRange(bytes, from, bytes.length);
    }

    @Override
    public long size() {
        return bytes.length;
    }

    @Override
    public void position(long position) {
        this.position = Math.toIntExact(position);
    }

    @Override
    public void close() {
    }
}
