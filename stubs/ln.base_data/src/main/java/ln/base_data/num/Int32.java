package ln.base_data.num;

import java.io.Serializable;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.SortableData;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_encode.DecodingException;

/**
 * Stand-in for the base library's Int32: a 32-bit integer value, or NIL.
 */
public final class Int32 implements Data<Int32>, Comparable<Int32>, SortableData, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Int32 NIL = new Int32(0, true);

    /**
     * The encoding is the decimal number, or "" for NIL.
     */
    public static final DataType TYPE = new DataType(1, Int32.class, NIL) {
        @Override
        public Data<?> decode(String s) throws DecodingException {
            if (s.isEmpty()) {
                return NIL;
            }
            try {
                return valueOf(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                throw new DecodingException("not a 32-bit integer: '" + s + "'");
            }
        }
    };

    private final int value;
    private final boolean nil;

    private Int32(int value, boolean nil) {
        this.value = value;
        this.nil = nil;
    }

    public static Int32 valueOf(int v) {
        return new Int32(v, false);
    }

    /**
     * @throws IllegalStateException for NIL
     */
    public int intValue() {
        if (nil) {
            throw new IllegalStateException("Int32 is NIL");
        }
        return value;
    }

    @Override
    public boolean isNIL() {
        return nil;
    }

    @Override
    public Text format(DataFormatContext ctx) {
        return Text.valueOf(encode());
    }

    /**
     * Returns the decimal number, or "" for NIL.
     */
    @Override
    public String encode() {
        return nil ? "" : Integer.toString(value);
    }

    /**
     * NIL comes first, then the numbers in order.
     */
    @Override
    public int compareTo(Int32 o) {
        if (nil || o.nil) {
            return Boolean.compare(!nil, !o.nil);
        }
        return Integer.compare(value, o.value);
    }

    /**
     * Numeric order, the same in every context.
     */
    @Override
    public int compareTo(SortableData other, DataFormatContext ctx) {
        return compareTo((Int32) other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Int32 && value == ((Int32) o).value && nil == ((Int32) o).nil;
    }

    @Override
    public int hashCode() {
        return nil ? -1 : value;
    }
}
