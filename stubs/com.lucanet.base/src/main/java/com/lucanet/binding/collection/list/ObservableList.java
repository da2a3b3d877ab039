package com.lucanet.binding.collection.list;

import com.lucanet.base.collection.JdkCollectionBridge;
import com.lucanet.base.collection.iterate.ObjectIterable;
import com.lucanet.base.collection.iterate.ObjectIterator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in internals: the W_ObservableList implementation over an ArrayList. The snapshot code
 * reads the field {@code listener} by reflection, so it keeps that name.
 */
final class ObservableList<E> implements W_ObservableList<E> {

    private final List<E> elements = new ArrayList<>();
    private AfterChange<E> listener;

    @Override
    public W_ObservableList<E> onAfterChange(AfterChange<E> l) {
        listener = l;
        return this;
    }

    private void fire(ListChange op, int index, E oldElement, E newElement) {
        if (listener != null) {
            listener.changed(this, op, index, index + 1, oldElement, newElement);
        }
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
    public void inject(E e) {
        injectAt(elements.size(), e);
    }

    /**
     * Adds the elements one by one, so the listener hears of each.
     */
    @Override
    public void injectAll(ObjectIterable<? extends E> src) {
        for (E e : src) {
            inject(e);
        }
    }

    @Override
    public void injectAt(int index, E e) {
        elements.add(index, e);
        fire(ListChange.ADDED, index, null, e);
    }

    @Override
    public void replaceAt(int index, E e) {
        E old = elements.set(index, e);
        fire(ListChange.REPLACED, index, old, e);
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
        E old = elements.remove(index);
        fire(ListChange.REMOVED, index, old, null);
        return old;
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
