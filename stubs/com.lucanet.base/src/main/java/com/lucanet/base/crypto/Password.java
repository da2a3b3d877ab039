package com.lucanet.base.crypto;

/**
 * Stand-in for the base library's password holder.
 */
public final class Password {

    private final char[] plainText;

    private Password(char[] plainText) {
        this.plainText = plainText;
    }

    /**
     * Returns a password holding a copy of the given characters.
     */
    public static Password of(char[] plainText) {
        return new Password(plainText.clone());
    }

    /**
     * Returns a fresh copy of the characters; close it to wipe the copy.
     */
    public ClearableCharArray toPlainText() {
        return new ClearableCharArray(plainText.clone());
    }
}
