package ln.base_util;

import java.util.Objects;

/**
 * Stand-in for the base library's general helpers.
 */
public final class Util {

    private Util() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
