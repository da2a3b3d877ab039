package com.lucanet.file;

import com.lucanet.base.io.bytes.RRandomAccessByteTunnel;
import com.lucanet.base.io.bytes.WRandomAccessByteTunnel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Stand-in for the base library's file tunnels, over a FileChannel. Each starts at position 0;
 * closing it closes the file, and closing twice is harmless.
 */
public final class FileTunnels {

    private FileTunnels() {
    }

    public static RRandomAccessByteTunnel read(FilePath f) throws IOException {
        FileChannel channel = FileChannel.open(path(f), StandardOpenOption.READ);
        return new RRandomAccessByteTunnel() {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return channel.read(ByteBuffer.wrap(buffer, offset, length));
            }

            @Override
            public long size() throws IOException {
                return channel.size();
            }

            @Override
            public void position(long position) throws IOException {
                channel.position(position);
            }

            @Override
            public void close() throws IOException {
                channel.close();
            }

            @Override
            public String toString() {
                return f.toString();
            }
        };
    }

    /**
     * Opens f for writing without truncating it, so what is not overwritten stays.
     *
     * @param c asked whether to create f if it is missing
     * @throws NoSuchFileException if f is missing and c declines to create it
     */
    public static WRandomAccessByteTunnel update(FilePath f, ShallCreateFileCallback c) throws IOException {
        Path path = path(f);
        FileChannel channel = Files.exists(path) || !c.shallCreate(f)
                ? FileChannel.open(path, StandardOpenOption.WRITE)
                : FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
        return new WRandomAccessByteTunnel() {
            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                ByteBuffer bytes = ByteBuffer.wrap(buffer, offset, length);
                while (bytes.hasRemaining()) {
                    channel.write(bytes);
                }
            }

            @Override
            public long size() throws IOException {
                return channel.size();
            }

            @Override
            public void position(long position) throws IOException {
                channel.position(position);
            }

            @Override
            public void close() throws IOException {
                channel.close();
            }

            @Override
            public String toString() {
                return f.toString();
            }
        };
    }

    private static Path path(FilePath f) {
        return ((LocalFile) f).path;
    }
}
