package com.lucanet.base.collection.list;

import com.lucanet.base.collection.JdkCollectionBridge;
import com.lucanet.base.collection.iterate.ObjectIterator;

import java.util.List;

/**
 * Stand-in internals: the read-only part shared by the list implementations, over a JDK list.
 */
abstract class ListBase<E> implements RList<E> {

    final List<E> elements;

    ListBase(List<E> elements) {
        this.elements = elements;
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return elements.contains(o);
    }

    @Override
    public ObjectIterator<E> iterator() {
        return JdkCollectionBridge.asYdkObjectIterable(elements).iterator();
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
