package com.lucanet.base.collection.list;

import com.lucanet.base.collection.iterate.ObjectIterable;

import java.util.ArrayList;

/**
 * Stand-in internals: the WList implementation over an ArrayList. Every change goes through
 * injectAt, replaceAt or extractAtReturningElement, which the observable list extends.
 */
public class MutableList<E> extends ListBase<E> implements WList<E> {

    public MutableList() {
        super(new ArrayList<>());
    }

    @Override
    public void inject(E e) {
        injectAt(size(), e);
    }

    @Override
    public void injectAll(ObjectIterable<? extends E> src) {
        for (E e : src) {
            inject(e);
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
        int index = elements.indexOf(e);
        if (index >= 0) {
            extractAtReturningElement(index);
        }
    }

    @Override
    public E extractAtReturningElement(int index) {
        return elements.remove(index);
    }
}
