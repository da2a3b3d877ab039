package ln.base_data.uri;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_encode.DecodingException;

/**
 * Stand-in for the base library's DirectoryURI: a directory given by its path. The directory of URIPath.NIL
 * is NIL.
 */
public final class DirectoryURI implements Data<DirectoryURI> {

    private static final DirectoryURI NIL = new DirectoryURI(URIPath.NIL);

    /**
     * Registers the type; the encoding is that of the path.
     */
    private static final DataType TYPE = new DataType(12, DirectoryURI.class, NIL) {
        @Override
        public Data<?> decode(String s) throws DecodingException {
            return valueOf((URIPath) URIPath.TYPE.decode(s));
        }
    };

    private final URIPath path;

    private DirectoryURI(URIPath path) {
        this.path = path;
    }

    public static DirectoryURI valueOf(URIPath p) {
        return p.isNIL() ? NIL : new DirectoryURI(p);
    }

    public URIPath getPath() {
        return path;
    }

    @Override
    public boolean isNIL() {
        return path.isNIL();
    }

    @Override
    public Text format(DataFormatContext ctx) {
        return path.format(ctx);
    }

    @Override
    public String encode() {
        return path.encode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DirectoryURI && path.equals(((DirectoryURI) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
