package ln.base_data.text;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.StringData;

/**
 * Stand-in for the base library's TextBlock: a multi-line text value. The empty value is NIL.
 */
public final class TextBlock extends StringData<TextBlock> {

    private static final TextBlock NIL = new TextBlock("");

    /**
     * Registers the type; the encoding is the text itself.
     */
    private static final DataType TYPE = new DataType(5, TextBlock.class, NIL) {
        @Override
        public Data<?> decode(String s) {
            return s.isEmpty() ? NIL : new TextBlock(s);
        }
    };

    private TextBlock(String value) {
        super(value);
    }

    /**
     * Null gives NIL.
     */
    public static TextBlock safeValueOf(String s) {
        return s == null || s.isEmpty() ? NIL : new TextBlock(s);
    }
}
