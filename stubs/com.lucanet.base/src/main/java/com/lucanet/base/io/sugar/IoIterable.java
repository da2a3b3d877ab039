package com.lucanet.base.io.sugar;

import java.io.Closeable;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Stand-in for the base library's iterable over an I/O resource; close it to release the
 * resource.
 */
public interface IoIterable<T> extends Closeable {

    /**
     * Returns a stream of f applied to each element. Call at most once; the stream is valid
     * until this iterable is closed.
     */
    <R> Stream<R> map(Function<? super T, ? extends R> f);
}
