package com.lucanet.base.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the base library's cipher factory. AES-128 is used in counter mode: the key
 * stream for byte position p of a stream is taken from the AES encryption of the block
 * iv + p / 16, so any range can be encrypted or decrypted on its own.
 */
public final class CryptoFactory {

    /**
     * Names the algorithm and the key (by a fingerprint, not the key itself). Written in front of
     * encrypted data, so a reader can pick the matching factory.
     */
    public record Hint(String algorithm, long keyId) {
    }

    private static final String AES_128 = "AES-128/CTR";
    private static final int CHUNK = 64 * 1024;

    private final Cipher blockCipher;
    private final Hint hint;

    private CryptoFactory(Cipher blockCipher, Hint hint) {
        this.blockCipher = blockCipher;
        this.hint = hint;
    }

    public static CryptoFactory ofAes128(Key128 key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.bytes(), "AES"));
            long keyId = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(key.bytes())).getLong();
            return new CryptoFactory(cipher, new Hint(AES_128, keyId));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }

    public Hint cryptoHint() {
        return hint;
    }

    /**
     * XORs the key stream for stream positions position .. position + length - 1 into
     * buffer[offset ..]. Applying it twice restores the input, so it both encrypts and decrypts.
     *
     * @param iv the 16-byte initial counter block of the stream
     */
    public synchronized void applyKeyStream(byte[] iv, long position, byte[] buffer, int offset, int length) {
        long ivHigh = ByteBuffer.wrap(iv, 0, 8).getLong();
        long ivLow = ByteBuffer.wrap(iv, 8, 8).getLong();
        int done = 0;
        while (done < length) {
            int chunk = Math.min(length - done, CHUNK);
            long pos = position + done;
            long firstBlock = pos / 16;
            int skip = (int) (pos % 16);
            int blocks = (skip + chunk + 15) / 16;
            ByteBuffer counters = ByteBuffer.allocate(blocks * 16);
            for (int i = 0; i < blocks; i++) {
                long low = ivLow + firstBlock + i;
                long high = Long.compareUnsigned(low, ivLow) < 0 ? ivHigh + 1 : ivHigh;
                counters.putLong(high).putLong(low);
            }
            byte[] keyStream;
            try {
                keyStream = blockCipher.doFinal(counters.array());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            for (int i = 0; i < chunk; i++) {
                buffer[offset + done + i] ^= keyStream[skip + i];
            }
            done += chunk;
        }
    }
}
