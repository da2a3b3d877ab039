package com.lucanet.file;

import com.lucanet.base.io.sugar.IoIterable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Stand-in internals: a directory path of the default file system.
 */
final class LocalDirectory extends LocalPath implements DirectoryPath {

    LocalDirectory(Path path) {
        super(path);
    }

    @Override
    public IoIterable<FileSystemPath> children() throws IOException {
        Stream<Path> listing = Files.list(path);
        return new IoIterable<>() {
            @Override
            public <R> Stream<R> map(Function<? super FileSystemPath, ? extends R> f) {
                return listing.map(LocalDirectory::child).map(f);
            }

            @Override
            public void close() {
                listing.close();
            }
        };
    }

    private static FileSystemPath child(Path p) {
        return Files.isDirectory(p) ? new LocalDirectory(p) : new LocalFile(p);
    }
}
