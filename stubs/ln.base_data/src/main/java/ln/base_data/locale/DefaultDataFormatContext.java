package ln.base_data.locale;

import java.util.Locale;

/**
 * Stand-in for the base library's DefaultDataFormatContext: a context given by a locale.
 */
public final class DefaultDataFormatContext implements DataFormatContext {

    /**
     * German formatting and sorting.
     */
    public static final DataFormatContext DE = new DefaultDataFormatContext(Locale.GERMAN);

    private final Locale locale;

    private DefaultDataFormatContext(Locale locale) {
        this.locale = locale;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }
}
