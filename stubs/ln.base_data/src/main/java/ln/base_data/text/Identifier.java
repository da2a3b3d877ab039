package ln.base_data.text;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.locale.DataFormatContext;

/**
 * Stand-in for the base library's Identifier: an identifier value (ln.imdb only passes it around; values come from its type's decode). The empty value is NIL.
 */
public final class Identifier implements Data<Identifier> {

    private static final Identifier NIL = new Identifier("");

    /**
     * Registers the type; the encoding is the text itself.
     */
    private static final DataType TYPE = new DataType(6, Identifier.class, NIL) {
        @Override
        public Data<?> decode(String s) {
            return s.isEmpty() ? NIL : new Identifier(s);
        }
    };

    private final String value;

    private Identifier(String value) {
        this.value = value;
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
        return o instanceof Identifier && value.equals(((Identifier) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
