package ln.base_data.text;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.StringData;

/**
 * Stand-in for the base library's VarChar: a short text value. The empty value is NIL.
 */
public final class VarChar extends StringData<VarChar> {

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

    private VarChar(String value) {
        super(value);
    }

    /**
     * Throws NullPointerException for null.
     */
    public static VarChar valueOf(String s) {
        return s.isEmpty() ? NIL : new VarChar(s);
    }
}
