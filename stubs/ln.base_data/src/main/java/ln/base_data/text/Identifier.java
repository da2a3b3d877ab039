package ln.base_data.text;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.StringData;

/**
 * Stand-in for the base library's Identifier: an identifier value (ln.imdb only passes it around; values come from its type's decode). The empty value is NIL.
 */
public final class Identifier extends StringData<Identifier> {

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

    private Identifier(String value) {
        super(value);
    }
}
