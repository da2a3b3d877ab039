package ln.xml;

/**
 * Stand-in for the base library's XML value helpers.
 */
public final class XMLUtil {

    private XMLUtil() {
    }

    /**
     * Returns the element's attribute of that name, or null if it has none.
     */
    public static String getString(LNElement element, String name) {
        return element.attributes().get(name);
    }

    /**
     * Returns the element's attribute of that name, or the default if it has none.
     */
    public static String getString(LNElement element, String name, String defaultValue) {
        return element.attributes().getOrDefault(name, defaultValue);
    }
}
