package ln.base_data.text;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.locale.DataFormatContext;

/**
 * Stand-in for the base library's VarChar: a short text value. The empty value is NIL.
 */
public final class VarChar implements Data<VarChar> {

    private static final VarChar NIL = new VarChar("");

    /**
     * Registers the type; the encoding is the text itself.
     */
    private static final DataType TYPE = new DataType(4, VarChar.class, NIL) {
        @Override
        public Data<?> decode(String s) {
            return s.isEmpty() ? NIL : new VarChar(s);
        }
    };

    private final String value;

    private VarChar(String value) {
        this.value = value;
    }

    /**
     * Throws NullPointerException for null.
     */
    public static VarChar valueOf(String s) {
        return s.isEmpty() ? NIL : new VarChar(s);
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
        return o instanceof VarChar && value.equals(((VarChar) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
