package com.lucanet.base.collection.list;

import com.lucanet.base.collection.iterate.ObjectIterable;

/**
 * Stand-in for the base library's read-only view of a list.
 */
public interface RList<E> extends ObjectIterable<E> {

    int size();

    /**
     * @throws IndexOutOfBoundsException if index is not below size()
     */
    E get(int index);

    boolean isEmpty();

    /**
     * Tells whether an element equal to o (by equals) is in the list.
     */
    boolean contains(Object o);
}
