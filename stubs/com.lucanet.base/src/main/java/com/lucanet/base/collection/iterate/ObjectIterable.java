package com.lucanet.base.collection.iterate;

import com.lucanet.base.collection.JdkCollectionBridge;

import java.util.Collections;

/**
 * Stand-in for the base library's iterable type, the root of its collections.
 */
public interface ObjectIterable<T> extends Iterable<T> {

    @Override
    ObjectIterator<T> iterator();

    /**
     * Returns an iterable without elements.
     */
    static <T> ObjectIterable<T> of() {
        return JdkCollectionBridge.asYdkObjectIterable(Collections.emptyList());
    }
}
