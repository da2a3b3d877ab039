package ln.base_util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the base library's compact binary codec. The format is this stand-in's own:
 * ints and longs are zigzag varints (small values of either sign take one byte), chars are
 * unsigned varints, doubles are their 8 raw bytes, and strings are a char count followed by one
 * varint per UTF-16 unit (so lone surrogates survive). Readers take bytes one at a time with
 * {@code read()}, so each read consumes exactly one value and nothing more.
 */
public final class HessianCompression {

    private HessianCompression() {
    }

    public static void writeInt(OutputStream out, int value) throws IOException {
        writeLong(out, value);
    }

    public static void writeLong(OutputStream out, long value) throws IOException {
        writeUnsigned(out, (value << 1) ^ (value >> 63));
    }

    public static void writeDouble(OutputStream out, double value) throws IOException {
        long bits = Double.doubleToRawLongBits(value);
        for (int shift = 56; shift >= 0; shift -= 8) {
            out.write((int) (bits >>> shift));
        }
    }

    public static void writeChar(OutputStream out, char value) throws IOException {
        writeUnsigned(out, value);
    }

    public static void writeString(OutputStream out, String value) throws IOException {
        writeUnsigned(out, value.length());
        for (int i = 0; i < value.length(); i++) {
            writeUnsigned(out, value.charAt(i));
        }
    }

    /**
     * Reads a value written by {@link #writeInt}.
     */
    public static int readInt(InputStream in) throws IOException {
        return (int) readNextLong(in);
    }

    /**
     * Reads a value written by {@link #writeLong}.
     */
    public static long readLong(InputStream in) throws IOException {
        return readNextLong(in);
    }

    /**
     * Reads the next int or long value, as written by {@link #writeLong} or {@link #writeInt}.
     *
     * @throws EOFException if the stream ends before the value is complete
     */
    public static long readNextLong(InputStream in) throws IOException {
        long zigzag = readUnsigned(in);
        return (zigzag >>> 1) ^ -(zigzag & 1);
    }

    public static double readDouble(InputStream in) throws IOException {
        long bits = 0;
        for (int i = 0; i < 8; i++) {
            bits = (bits << 8) | readByte(in);
        }
        return Double.longBitsToDouble(bits);
    }

    public static char readChar(InputStream in) throws IOException {
        return (char) readUnsigned(in);
    }

    public static String readString(InputStream in) throws IOException {
        int length = (int) readUnsigned(in);
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append((char) readUnsigned(in));
        }
        return result.toString();
    }

    /** Seven bits per byte, low bits first; the high bit says another byte follows. */
    private static void writeUnsigned(OutputStream out, long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static long readUnsigned(InputStream in) throws IOException {
        long result = 0;
        for (int shift = 0; ; shift += 7) {
            int b = readByte(in);
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
