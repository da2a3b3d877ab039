package ln.base_data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_encode.Encodable;

/**
 * Stand-in for the base library's Data: a value that may be NIL (undefined), has a localized text form and
 * a string encoding that its DataType decodes again.
 */
public interface Data<T extends Data<T>> extends Encodable {

    /**
     * Tells whether this is the NIL value of its type.
     */
    boolean isNIL();

    /**
     * Returns the text shown to a user for this value in the given context.
     */
    Text format(DataFormatContext ctx);

    /**
     * Writes the encoder ID of this value's type and the length of the UTF-8 bytes of {@link #encode()} as
     * big-endian ints, then those bytes. Encodings.decodeObject reads it back.
     */
    @Override
    default void streamObject(OutputStream out) throws IOException {
        byte[] bytes = encode().getBytes(StandardCharsets.UTF_8);
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(DataType.forClass(getClass()).getEncoderID());
        data.writeInt(bytes.length);
        data.write(bytes);
    }
}
