package com.lucanet.base.io.encrypted;

import com.lucanet.base.crypto.CryptoFactory;
import com.lucanet.base.io.bytes.RRandomAccessByteTunnel;

import java.io.IOException;

/**
 * Stand-in internals: decrypts what it reads from the source, behind the header.
 */
final class DecryptingTunnel implements RRandomAccessByteTunnel {

    private final CryptoFactory factory;
    private final byte[] iv;
    private final int headerLength;
    private final RRandomAccessByteTunnel source;
    private long position;

    DecryptingTunnel(CryptoFactory factory, byte[] iv, int headerLength, RRandomAccessByteTunnel source) {
        this.factory = factory;
        this.iv = iv;
        this.headerLength = headerLength;
        this.source = source;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        source.position(headerLength + position);
        int n = source.read(buffer, offset, length);
        if (n > 0) {
            factory.applyKeyStream(iv, position, buffer, offset, n);
            position += n;
        }
        return n;
    }

    @Override
    public long size() throws IOException {
        return source.size() - headerLength;
    }

    @Override
    public void position(long position) {
        this.position = position;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
