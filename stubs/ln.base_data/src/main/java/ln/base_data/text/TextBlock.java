package ln.base_data.text;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.locale.DataFormatContext;

/**
 * Stand-in for the base library's TextBlock: a multi-line text value. The empty value is NIL.
 */
public final class TextBlock implements Data<TextBlock> {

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

    private final String value;

    private TextBlock(String value) {
        this.value = value;
    }

    /**
     * Null gives NIL.
     */
    public static TextBlock safeValueOf(String s) {
        return s == null || s.isEmpty() ? NIL : new TextBlock(s);
    }

    @Override
    public boolean isNIL() {
        return value.isEmpty();
    }

    @Override
    public Text format(DataFormatContext ctx) {
        return Text.valueOf(value);
    }

    @Override
    public String encode() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextBlock && value.equals(((TextBlock) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
