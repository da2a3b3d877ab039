/*
 * Wraps an input stream and reports end of stream once the inherited currentPosition reaches the
 * limit given at construction.
 */
package ln.imdb.serialize;

import java.io.IOException;
import java.io.InputStream;

final class LimitedInputStream extends CountingInputStream{

    private final long limit;

    LimitedInputStream(InputStream in, long limit) {
        super(in);
        this.limit = limit;
    }

    @Override
    public int read() throws IOException {
        if (currentPosition >= limit)
            return -1;
        return super.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long remaining = limit-currentPosition;
        // Clamps the request to the bytes left, capped at Integer.MAX_VALUE before the int cast;
        // for example, limit 10, position 7 and len 8 give len 3.
        len = Math.min(len, remaining > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) remaining);
        if (len <= 0)
            return -1;
        return super.read(b, off, len);
    }
}
