package ln.base_data.locale;

import java.util.Locale;

/**
 * Stand-in for the base library's DataFormatContext: the settings used to format and sort values.
 */
public interface DataFormatContext {

    Locale getLocale();
}
