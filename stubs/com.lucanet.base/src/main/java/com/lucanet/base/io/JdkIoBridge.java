package com.lucanet.base.io;

import com.lucanet.base.io.bytes.RByteTunnel;
import com.lucanet.base.io.bytes.WRandomAccessByteTunnel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the base library's bridge between its tunnels and JDK streams. Closing a returned
 * stream or tunnel closes what it wraps; closing twice is harmless.
 */
public final class JdkIoBridge {

    private static final int BUFFER = 8192;

    private JdkIoBridge() {
    }

    /**
     * Returns a buffered stream that reads t from its current position.
     */
    public static InputStream asJdkInputStream(RByteTunnel t) {
        return new BufferedInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n;
                do {
                    n = t.read(one, 0, 1);
                } while (n == 0);
                return n < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return t.read(b, off, len);
            }

            @Override
            public void close() throws IOException {
                t.close();
            }
        }, BUFFER);
    }

    /**
     * Returns a buffered stream that writes to t at its current position. flush() and close()
     * pass the buffered bytes on to t.
     */
    public static OutputStream asJdkOutputStream(WRandomAccessByteTunnel t) {
        return new BufferedOutputStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                t.write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                t.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                t.close();
            }
        }, BUFFER);
    }

    /**
     * Returns a tunnel that reads in; name only shows in toString().
     */
    public static RByteTunnel asYdkRByteTunnel(InputStream in, String name) {
        return new RByteTunnel() {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return in.read(buffer, offset, length);
            }

            @Override
            public void close() throws IOException {
                in.close();
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
