package ln.base_data.text;

import java.text.Collator;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.StringData;
import ln.base_data.SortableData;
import ln.base_data.locale.DataFormatContext;

/**
 * Stand-in for the base library's Text: a text value. The empty text is NIL.
 */
public final class Text extends StringData<Text> implements SortableData {

    public static final Text NIL = new Text("");

    /**
     * Registers the type; the encoding is the text itself.
     */
    private static final DataType TYPE = new DataType(3, Text.class, NIL) {
        @Override
        public Data<?> decode(String s) {
            return safeValueOf(s);
        }
    };

    private Text(String value) {
        super(value);
    }

    /**
     * Throws NullPointerException for null.
     */
    public static Text valueOf(String s) {
        return s.isEmpty() ? NIL : new Text(s);
    }

    /**
     * Null gives NIL.
     */
    public static Text safeValueOf(String s) {
        return s == null ? NIL : valueOf(s);
    }

    public String stringValue() {
        return value;
    }

    @Override
    public Text format(DataFormatContext ctx) {
        return this;
    }

    /**
     * Orders by the collation of the context's locale.
     */
    @Override
    public int compareTo(SortableData other, DataFormatContext ctx) {
        return Collator.getInstance(ctx.getLocale()).compare(value, ((Text) other).value);
    }
}
