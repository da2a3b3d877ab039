package ln.imdb.serialize;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Checksum;

/**
 * decorating output stream for calculating checksums.
 */
class ChecksumOutputStream extends OutputStream {
    private final OutputStream out;
    private long count = 0L;
    private final Checksum checksum;
    ChecksumOutputStream(OutputStream out, Checksum checksumInstance) {
        this.out = out;
        this.checksum = checksumInstance;
    }

    /**
     * Writes byte by byte, each byte written will be added to the checksum value.
     * @param b byte to write + add to checksum value
     * @throws IOException if this stream throws during write
     */
    @Override
    public void write(int b) throws IOException {
        // Writes before counting and checksumming, so if the write throws, the count and checksum
        // leave that byte out.
        out.write(b);
        this.count++;
        checksum.update(b);
    }

    /**
     * Writes bytes to the output stream, updates the checksum value.
     * @param b bytes to write and add to checksum value
     * @throws IOException if this stream throws during write
     */
    @Override
    public void write(byte[] b) throws IOException {
        // The same ordering applies: a failed write changes neither the checksum nor the count.
        out.write(b);
        checksum.update(b, 0, b.length);
        this.count+=b.length;
    }

    /**
     * Writes bytes to the output stream, updates the checksum value.
     * @param b bytes to write and add to checksum value
     * @param off offset relative to b array from which to start
     * @param len length of bytes to write from off within b.
     * @throws IOException if this stream throws during write
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        checksum.update(b, off, len);
        this.count+=len;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Also closes the wrapped stream.
     */
    @Override
    public void close() throws IOException {
        out.close();
    }

    /**
     * Returns the number of successfully written bytes.
     * @return successfully writen bytes
     */
    long getByteCount(){
        return this.count;
    }

    /**
     * Covers every byte written through this stream so far. It is never reset.
     */
    long getChecksumValue(){
        return this.checksum.getValue();
    }

    /**
     * Bytes written straight to this stream skip both the checksum and the count.
     */
    OutputStream getOutputStream() {
        return this.out;
    }
}
