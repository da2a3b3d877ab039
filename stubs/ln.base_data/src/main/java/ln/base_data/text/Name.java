package ln.base_data.text;

import java.io.Serializable;
import java.text.Collator;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.SortableData;
import ln.base_data.locale.DataFormatContext;

/**
 * Stand-in for the base library's Name: a name value. Any string is accepted; the empty name is NIL.
 */
public final class Name implements Data<Name>, NameData, SortableData, Serializable {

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

    private final String value;

    private Name(String value) {
        this.value = value;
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

    /**
     * Orders by the collation of the context's locale.
     */
    @Override
    public int compareTo(SortableData other, DataFormatContext ctx) {
        return Collator.getInstance(ctx.getLocale()).compare(value, ((Name) other).value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name && value.equals(((Name) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
