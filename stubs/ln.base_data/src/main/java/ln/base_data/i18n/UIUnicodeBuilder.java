package ln.base_data.i18n;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.num.Int32;

/**
 * Stand-in for the base library's UIUnicodeBuilder: holds TextPart, a text pattern whose placeholders get
 * values.
 */
public final class UIUnicodeBuilder {

    private UIUnicodeBuilder() {
    }

    /**
     * A pattern such as "Datei '%1' fehlt" and the values for its placeholders.
     */
    public static final class TextPart {

        private final String pattern;
        private final Function<String, UIUnicodeData> factory;
        private final Map<String, String> values = new LinkedHashMap<>();

        TextPart(String pattern, Function<String, UIUnicodeData> factory) {
            this.pattern = pattern;
            this.factory = factory;
        }

        /**
         * Puts the display string of value in place of every occurrence of placeholder.
         */
        public TextPart param(String placeholder, Data<?> value) {
            values.put(placeholder, DisplayDataFormatContextManager.toDisplayString(value));
            return this;
        }

        public TextPart param(String placeholder, int value) {
            return param(placeholder, Int32.valueOf(value));
        }

        /**
         * Returns the text with the placeholders replaced in one pass over the pattern, so text put in for
         * one placeholder is never searched for another.
         */
        public UIUnicodeData build() {
            StringBuilder text = new StringBuilder();
            int i = 0;
            next:
            while (i < pattern.length()) {
                for (Map.Entry<String, String> value : values.entrySet()) {
                    if (pattern.startsWith(value.getKey(), i)) {
                        text.append(value.getValue());
                        i += value.getKey().length();
                        continue next;
                    }
                }
                text.append(pattern.charAt(i++));
            }
            return factory.apply(text.toString());
        }
    }
}
