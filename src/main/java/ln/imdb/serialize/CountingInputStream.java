/*
 * Wraps a stream with buffering and keeps a running count of the bytes handed to callers through
 * read and skip, which getCurrentPosition returns.
 */
package ln.imdb.serialize;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffering input stream wrapper that counts all the bytes that have
 * been read.
 */
public class CountingInputStream extends BufferedInputStream {
  protected long currentPosition = 0;


  public CountingInputStream(final InputStream in) {
    super(in);
  }


  @Override
  public int read() throws IOException {
    final int byteRead = super.read();
    if (byteRead >= 0) {
      currentPosition = currentPosition + 1;
    }
    return byteRead;
  }


  @Override
  public int read(final byte[] target, final int offset, final int length) throws IOException {
    final int noBytesRead = super.read(target, offset, length);
    // At end of stream the bulk read returns -1, so the count is clamped to add zero rather than
    // decrease.
    currentPosition = currentPosition + Math.max(noBytesRead, 0);
    return noBytesRead;
  }


  @Override
  public long skip(final long len) throws IOException {
    final long skipped = super.skip(len);
    currentPosition = currentPosition + skipped;
    return skipped;
  }


  public long getCurrentPosition() {
    return currentPosition;
  }


  /**
   * Package-private so code in this package can reset or preset the counter without reading.
   */
  void setCurrentPosition(final long currentPosition) {
    this.currentPosition = currentPosition;
  }
}
