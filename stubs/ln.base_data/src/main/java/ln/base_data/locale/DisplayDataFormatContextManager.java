package ln.base_data.locale;

import ln.base_data.Data;
import ln.base_locale.BaseLocaleManager;

/**
 * Stand-in for the base library's DisplayDataFormatContextManager: formats values for display.
 */
public final class DisplayDataFormatContextManager {

    private DisplayDataFormatContextManager() {
    }

    /**
     * Returns the value formatted in the current context, or "null" for null.
     */
    public static String toDisplayString(Data<?> d) {
        if (d == null) {
            return "null";
        }
        return d.format(BaseLocaleManager.getDataFormatContext()).stringValue();
    }
}
