package ln.base_data.text;

import java.text.Collator;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.StringData;
import ln.base_data.SortableData;
import ln.base_data.locale.DataFormatContext;

/**
 * Stand-in for the base library's Name: a name value. Any string is accepted; the empty name is NIL.
 */
public final class Name extends StringData<Name> implements NameData, SortableData {

    private static final long serialVersionUID = 1L;

    private static final Name NIL = new Name("");

    /**
     * The encoding is the name itself.
     */
    public static final DataType TYPE = new DataType(2, Name.class, NIL) {
        @Override
        public Data<?> decode(String s) {
            return safeValueOf(s);
        }
    };

    private Name(String value) {
        super(value);
    }

    /**
     * Throws NullPointerException for null.
     */
    public static Name valueOf(String s) {
        return s.isEmpty() ? NIL : new Name(s);
    }

    /**
     * Null gives NIL.
     */
    public static Name safeValueOf(String s) {
        return s == null ? NIL : valueOf(s);
    }

    public String stringValue() {
        return value;
    }

    /**
     * Orders by the collation of the context's locale.
     */
    @Override
    public int compareTo(SortableData other, DataFormatContext ctx) {
        return Collator.getInstance(ctx.getLocale()).compare(value, ((Name) other).value);
    }
}
