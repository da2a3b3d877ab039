package com.lucanet.base.collection.list;

import com.lucanet.base.collection.iterate.ObjectIterable;

/**
 * Stand-in for the base library's mutable list. Iterates in list order. Not a java.util.List.
 */
public interface WList<E> extends RList<E> {

    /**
     * Returns a new empty list.
     */
    static <E> WList<E> of() {
        return new MutableList<>();
    }

    /**
     * Returns a new list holding the elements of src in their order.
     */
    static <E> WList<E> ofAll(ObjectIterable<? extends E> src) {
        WList<E> list = new MutableList<>();
        list.injectAll(src);
        return list;
    }

    /**
     * Appends e.
     */
    void inject(E e);

    /**
     * Appends every element of src in its order.
     */
    void injectAll(ObjectIterable<? extends E> src);

    /**
     * Inserts e at index, shifting later elements; index == size() appends.
     */
    void injectAt(int index, E e);

    /**
     * Overwrites the element at index.
     */
    void replaceAt(int index, E e);

    /**
     * Removes the first element equal to e, if there is one.
     */
    void extract(E e);

    /**
     * Removes the element at index and returns it.
     */
    E extractAtReturningElement(int index);
}
