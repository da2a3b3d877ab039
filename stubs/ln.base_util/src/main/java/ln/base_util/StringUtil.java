package ln.base_util;

/**
 * Stand-in for the base library's string helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Whether the string is null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
