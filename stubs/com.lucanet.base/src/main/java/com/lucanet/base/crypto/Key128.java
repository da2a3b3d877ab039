package com.lucanet.base.crypto;

/**
 * Stand-in for the base library's 128-bit key.
 */
public final class Key128 {

    private final byte[] bytes;

    private Key128(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @throws IllegalArgumentException unless key16 has exactly 16 bytes
     */
    public static Key128 of(byte[] key16) {
        if (key16.length != 16) {
            throw new IllegalArgumentException("a 128-bit key needs 16 bytes, not " + key16.length);
        }
        return new Key128(key16.clone());
    }

    byte[] bytes() {
        return bytes;
    }
}
