package ln.base_data.i18n;

import ln.base_data.Data;
import ln.base_data.DataType;

/**
 * Stand-in for the base library's UIText: a one-line text for the user.
 */
public final class UIText extends UIUnicodeData {

    private static final UIText NIL = new UIText("");

    /**
     * Registers the type; the encoding is the text itself.
     */
    private static final DataType TYPE = new DataType(8, UIText.class, NIL) {
        @Override
        public Data<?> decode(String s) {
            return new UIText(s);
        }
    };

    private UIText(String text) {
        super(text);
    }

    public static UIText DE(String german) {
        return new UIText(german);
    }

    /**
     * Starts a text with placeholders such as "%1"; its build() returns a UIText.
     */
    public static UIUnicodeBuilder.TextPart textDE(String germanPattern) {
        return new UIUnicodeBuilder.TextPart(germanPattern, UIText::new);
    }
}
