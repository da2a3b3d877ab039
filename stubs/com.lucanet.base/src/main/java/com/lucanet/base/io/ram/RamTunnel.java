package com.lucanet.base.io.ram;

import java.util.Arrays;

/**
 * Stand-in internals: a growable byte array with a write position.
 */
final class RamTunnel implements WRamTunnel {

    private byte[] bytes = new byte[64];
    private int size;
    private int position;

    @Override
    public void write(byte[] buffer, int offset, int length) {
        int end = Math.addExact(position, length);
        if (end > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(end, bytes.length * 2));
        }
        System.arraycopy(buffer, offset, bytes, position, length);
        position = end;
        size = Math.max(size, end);
    }

    @Override
    public void writeCodePoint(int codePoint) {
        byte[] encoded;
        if (codePoint < 0 || codePoint > 0x10FFFF) {
            throw new IllegalArgumentException("not a code point: " + codePoint);
        } else if (codePoint < 0x80) {
            encoded = new byte[] {(byte) codePoint};
        } else if (codePoint < 0x800) {
            encoded = new byte[] {(byte) (0xC0 | codePoint >> 6), (byte) (0x80 | codePoint & 0x3F)};
        } else if (codePoint < 0x10000) {
            encoded = new byte[] {(byte) (0xE0 | codePoint >> 12), (byte) (0x80 | codePoint >> 6 & 0x3F),
                    (byte) (0x80 | codePoint & 0x3F)};
        } else {
            encoded = new byte[] {(byte) (0xF0 | codePoint >> 18), (byte) (0x80 | codePoint >> 12 & 0x3F),
                    (byte) (0x80 | codePoint >> 6 & 0x3F), (byte) (0x80 | codePoint & 0x3F)};
        }
        write(encoded, 0, encoded.length);
    }

    @Override
    public RRamTunnel start() {
        return new RamReader(Arrays.copyOf(bytes, size));
    }

    @Override
    public long size() {
        return size;
    }

    /**
     * Positions past the end are allowed; the gap reads as zeros once something is written after it.
     */
    @Override
    public void position(long position) {
        this.position = Math.toIntExact(position);
    }

    @Override
    public void close() {
    }
}
