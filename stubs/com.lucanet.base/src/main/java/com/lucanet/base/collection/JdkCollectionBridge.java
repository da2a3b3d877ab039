package com.lucanet.base.collection;

import com.lucanet.base.collection.iterate.ObjectIterable;
import com.lucanet.base.collection.iterate.ObjectIterator;
import com.lucanet.base.collection.iterate.underthehood.AbstractObjectIterable;

import java.util.Iterator;

/**
 * Stand-in for the base library's bridge from JDK collections to its own types.
 */
public final class JdkCollectionBridge {

    private JdkCollectionBridge() {
    }

    /**
     * Returns a live, read-only view of the given JDK iterable: later changes to it show through,
     * and the view's iterators do not support removal.
     */
    public static <T> ObjectIterable<T> asYdkObjectIterable(Iterable<T> jdk) {
        return new AbstractObjectIterable<T>() {
            @Override
            public ObjectIterator<T> iterator() {
                Iterator<T> it = jdk.iterator();
                return new ObjectIterator<T>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public T next() {
                        return it.next();
                    }
                };
            }

            @Override
            public String toString() {
                return jdk.toString();
            }
        };
    }
}
