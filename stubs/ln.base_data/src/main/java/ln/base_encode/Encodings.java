package ln.base_encode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ln.base_data.DataType;

/**
 * Stand-in for the base library's Encodings: reads back what Data.streamObject wrote.
 */
public final class Encodings {

    private Encodings() {
    }

    /**
     * Reads one value: the encoder ID of its type, the byte length of its encoding and the UTF-8 bytes of the
     * encoding (see Data.streamObject). Reads no byte past the value.
     *
     * @throws IOException also if the encoder ID is unknown or the encoding cannot be decoded
     */
    public static Object decodeObject(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int encoderID = data.readInt();
        byte[] bytes = new byte[data.readInt()];
        data.readFully(bytes);
        try {
            return DataType.forEncoderID(encoderID).decode(new String(bytes, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | DecodingException e) {
            throw new IOException("cannot decode a value with encoder id " + encoderID, e);
        }
    }
}
