package ln.base_locale;

import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DefaultDataFormatContext;

/**
 * Stand-in for the base library's BaseLocaleManager. The product's texts are German, so the current context
 * is always the German one.
 */
public final class BaseLocaleManager {

    private BaseLocaleManager() {
    }

    public static DataFormatContext getDataFormatContext() {
        return DefaultDataFormatContext.DE;
    }
}
