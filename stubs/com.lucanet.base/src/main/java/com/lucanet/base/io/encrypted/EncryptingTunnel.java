package com.lucanet.base.io.encrypted;

import com.lucanet.base.crypto.CryptoFactory;
import com.lucanet.base.io.bytes.WRandomAccessByteTunnel;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in internals: encrypts each write straight into the target, behind the header.
 */
final class EncryptingTunnel implements WRandomAccessByteTunnel {

    private final CryptoFactory factory;
    private final byte[] iv;
    private final int headerLength;
    private final WRandomAccessByteTunnel target;
    private long position;

    EncryptingTunnel(CryptoFactory factory, byte[] iv, int headerLength, WRandomAccessByteTunnel target) {
        this.factory = factory;
        this.iv = iv;
        this.headerLength = headerLength;
        this.target = target;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        byte[] cipherText = Arrays.copyOfRange(buffer, offset, offset + length);
        factory.applyKeyStream(iv, position, cipherText, 0, length);
        target.position(headerLength + position);
        target.write(cipherText, 0, length);
        position += length;
    }

    @Override
    public long size() throws IOException {
        return Math.max(0, target.size() - headerLength);
    }

    @Override
    public void position(long position) {
        this.position = position;
    }

    @Override
    public void close() throws IOException {
        target.close();
    }
}
