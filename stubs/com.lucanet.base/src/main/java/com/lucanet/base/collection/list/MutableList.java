package com.lucanet.base.collection.list;

import com.lucanet.base.collection.iterate.ObjectIterable;

import java.util.ArrayList;

/**
 * Stand-in internals: the WList implementation over an ArrayList.
 */
final class MutableList<E> extends ListBase<E> implements WList<E> {

    MutableList() {
        super(new ArrayList<>());
    }

    @Override
    public void inject(E e) {
        elements.add(e);
    }

    @Override
    public void injectAll(ObjectIterable<? extends E> src) {
        for (E e : src) {
            elements.add(e);
        }
    }

    @Override
    public void injectAt(int index, E e) {
        elements.add(index, e);
    }

    @Override
    public void replaceAt(int index, E e) {
        elements.set(index, e);
    }

    @Override
    public void extract(E e) {
        elements.remove(e);
    }

    @Override
    public E extractAtReturningElement(int index) {
        return elements.remove(index);
    }
}
