package ln.base_data.other;

import java.util.Arrays;
import java.util.Base64;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_encode.DecodingException;

/**
 * Stand-in for the base library's Binary: a byte sequence value (ln.imdb only passes it around; values come
 * from its type's decode). The empty sequence is NIL.
 */
public final class Binary implements Data<Binary> {

    private static final Binary NIL = new Binary(new byte[0]);

    /**
     * Registers the type; the encoding is Base64.
     */
    private static final DataType TYPE = new DataType(13, Binary.class, NIL) {
        @Override
        public Data<?> decode(String s) throws DecodingException {
            try {
                return s.isEmpty() ? NIL : new Binary(Base64.getDecoder().decode(s));
            } catch (IllegalArgumentException e) {
                throw new DecodingException("not Base64: '" + s + "'");
            }
        }
    };

    private final byte[] bytes;

    private Binary(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean isNIL() {
        return bytes.length == 0;
    }

    /**
     * Shows the Base64 encoding.
     */
    @Override
    public Text format(DataFormatContext ctx) {
        return Text.valueOf(encode());
    }

    @Override
    public String encode() {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Binary && Arrays.equals(bytes, ((Binary) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
