package ln.base_data.i18n;

import ln.base_data.Data;
import ln.base_data.DataType;

/**
 * Stand-in for the base library's UITextBlock: a multi-line text for the user.
 */
public final class UITextBlock extends UIUnicodeData {

    private static final UITextBlock NIL = new UITextBlock("");

    /**
     * Registers the type; the encoding is the text itself.
     */
    private static final DataType TYPE = new DataType(9, UITextBlock.class, NIL) {
        @Override
        public Data<?> decode(String s) {
            return new UITextBlock(s);
        }
    };

    private UITextBlock(String text) {
        super(text);
    }

    /**
     * Starts a text with placeholders such as "%1"; its build() returns a UITextBlock.
     */
    public static UIUnicodeBuilder.TextPart textDE(String germanPattern) {
        return new UIUnicodeBuilder.TextPart(germanPattern, UITextBlock::new);
    }
}
