package ln.base_data.uri;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.StringData;
import ln.base_encode.DecodingException;

/**
 * Stand-in for the base library's URIPath: a file system path. The empty path is NIL.
 */
public final class URIPath extends StringData<URIPath> {

    public static final URIPath NIL = new URIPath("");

    /**
     * Decodes a file system path, normalized; "" gives NIL.
     */
    public static final DataType TYPE = new DataType(11, URIPath.class, NIL) {
        @Override
        public Data<?> decode(String s) throws DecodingException {
            if (s.isEmpty()) {
                return NIL;
            }
            try {
                return new URIPath(Path.of(s).normalize().toString());
            } catch (InvalidPathException e) {
                throw new DecodingException(e.getMessage());
            }
        }
    };

    private URIPath(String path) {
        super(path);
    }

    /**
     * Returns the path in the form of the file system.
     */
    public String stringValue() {
        return value;
    }
}
