package ln.base_data.uri;

import java.net.URISyntaxException;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.StringData;
import ln.base_encode.DecodingException;

/**
 * Stand-in for the base library's URI: a URI value (ln.imdb only passes it around; values come from its type's
 * decode). The empty URI is NIL.
 */
public final class URI extends StringData<URI> {

    private static final URI NIL = new URI("");

    /**
     * Registers the type; the encoding is the URI string, checked by java.net.URI.
     */
    private static final DataType TYPE = new DataType(10, URI.class, NIL) {
        @Override
        public Data<?> decode(String s) throws DecodingException {
            try {
                new java.net.URI(s);
            } catch (URISyntaxException e) {
                throw new DecodingException(e.getMessage());
            }
            return s.isEmpty() ? NIL : new URI(s);
        }
    };

    private URI(String value) {
        super(value);
    }
}
