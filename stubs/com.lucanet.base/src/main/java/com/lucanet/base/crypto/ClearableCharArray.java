package com.lucanet.base.crypto;

import java.util.Arrays;

/**
 * Stand-in for the base library's character array that is wiped on close.
 */
public final class ClearableCharArray implements AutoCloseable {

    private final char[] chars;

    ClearableCharArray(char[] chars) {
        this.chars = chars;
    }

    /**
     * Returns the characters themselves, not a copy.
     */
    public char[] array() {
        return chars;
    }

    /**
     * Overwrites the characters with zeros.
     */
    @Override
    public void close() {
        Arrays.fill(chars, '\0');
    }
}
