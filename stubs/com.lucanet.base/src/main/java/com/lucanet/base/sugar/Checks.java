package com.lucanet.base.sugar;

/**
 * Stand-in for the base library's state checks.
 */
public final class Checks {

    private Checks() {
    }

    /**
     * @throws IllegalStateException with msg if cond is false
     */
    public static void checkState(boolean cond, String msg) {
        if (!cond) {
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Returns value.
     *
     * @throws IllegalStateException with msg if value is null
     */
    public static <T> T checkStateNotNull(T value, String msg) {
        if (value == null) {
            throw new IllegalStateException(msg);
        }
        return value;
    }
}
