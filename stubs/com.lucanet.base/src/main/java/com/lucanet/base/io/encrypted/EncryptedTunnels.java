package com.lucanet.base.io.encrypted;

import com.lucanet.base.crypto.CryptoFactory;
import com.lucanet.base.io.bytes.RRandomAccessByteTunnel;
import com.lucanet.base.io.bytes.WRandomAccessByteTunnel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.function.Function;

/**
 * Stand-in for the base library's encrypting and decrypting tunnels. The encrypted form starts
 * with a header: the hint's algorithm (2-byte length and UTF-8), its key id (8 bytes) and a
 * random 16-byte IV; the data follows, encrypted with the factory's key stream, so it has the
 * plain text's length and nothing is held back until close.
 */
public final class EncryptedTunnels {

    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptedTunnels() {
    }

    /**
     * Writes the header for hint at the start of target and returns a tunnel that encrypts into
     * target after it. Closing the tunnel closes target.
     *
     * @param factoryFor gives the factory for hint
     */
    public static WRandomAccessByteTunnel update(CryptoFactory.Hint hint,
                                                 Function<CryptoFactory.Hint, CryptoFactory> factoryFor,
                                                 WRandomAccessByteTunnel target) throws IOException {
        CryptoFactory factory = factoryFor.apply(hint);
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        byte[] algorithm = hint.algorithm().getBytes(StandardCharsets.UTF_8);
        out.writeShort(algorithm.length);
        out.write(algorithm);
        out.writeLong(hint.keyId());
        out.write(iv);
        target.position(0);
        target.write(header.toByteArray(), 0, header.size());
        return new EncryptingTunnel(factory, iv, header.size(), target);
    }

    /**
     * Reads the header at the start of source, asks factoryFor for the factory of its hint and
     * returns a tunnel that decrypts the rest. Closing the tunnel closes source.
     *
     * @throws IOException also if the factory's hint differs from the stored one (another key)
     */
    public static RRandomAccessByteTunnel read(Function<CryptoFactory.Hint, CryptoFactory> factoryFor,
                                               RRandomAccessByteTunnel source) throws IOException {
        source.position(0);
        ByteBuffer lengthField = ByteBuffer.wrap(readFully(source, 2));
        int algorithmLength = Short.toUnsignedInt(lengthField.getShort());
        ByteBuffer rest = ByteBuffer.wrap(readFully(source, algorithmLength + 8 + 16));
        byte[] algorithm = new byte[algorithmLength];
        rest.get(algorithm);
        CryptoFactory.Hint hint = new CryptoFactory.Hint(new String(algorithm, StandardCharsets.UTF_8), rest.getLong());
        byte[] iv = new byte[16];
        rest.get(iv);
        CryptoFactory factory = factoryFor.apply(hint);
        if (!factory.cryptoHint().equals(hint)) {
            throw new IOException("data was encrypted with another algorithm or key: " + hint);
        }
        return new DecryptingTunnel(factory, iv, 2 + algorithmLength + 8 + 16, source);
    }

    private static byte[] readFully(RRandomAccessByteTunnel source, int count) throws IOException {
        byte[] bytes = new byte[count];
        int done = 0;
        while (done < count) {
            int n = source.read(bytes, done, count - done);
            if (n < 0) {
                throw new EOFException("encryption header cut short");
            }
            done += n;
        }
        return bytes;
    }
}
