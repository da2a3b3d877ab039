package ln.base_encode;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the base library's Encodable: a value with a string encoding and a self-describing binary form.
 */
public interface Encodable {

    /**
     * Returns the string form that the value's DataType decodes into an equal value.
     */
    String encode();

    /**
     * Writes the value so that {@link Encodings#decodeObject} reads back an equal value.
     */
    void streamObject(OutputStream out) throws IOException;
}
