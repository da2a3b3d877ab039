package com.lucanet.binding.collection.list;

import com.lucanet.base.collection.list.MutableList;

/**
 * Stand-in internals: the W_ObservableList implementation, a list that reports each added, replaced
 * and removed element. The snapshot code reads the field {@code listener} by reflection, so it
 * keeps that name.
 */
final class ObservableList<E> extends MutableList<E> implements W_ObservableList<E> {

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
    public void injectAt(int index, E e) {
        super.injectAt(index, e);
        fire(ListChange.ADDED, index, null, e);
    }

    @Override
    public void replaceAt(int index, E e) {
        E old = get(index);
        super.replaceAt(index, e);
        fire(ListChange.REPLACED, index, old, e);
    }

    @Override
    public E extractAtReturningElement(int index) {
        E old = super.extractAtReturningElement(index);
        fire(ListChange.REMOVED, index, old, null);
        return old;
    }
}
