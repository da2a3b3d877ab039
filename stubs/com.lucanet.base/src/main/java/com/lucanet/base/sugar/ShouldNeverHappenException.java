package com.lucanet.base.sugar;

/**
 * Stand-in for the base library's error for states the code believes impossible.
 */
public class ShouldNeverHappenException extends RuntimeException {

    public ShouldNeverHappenException(String msg) {
        super(msg);
    }

    public ShouldNeverHappenException(Throwable cause) {
        super(cause);
    }
}
