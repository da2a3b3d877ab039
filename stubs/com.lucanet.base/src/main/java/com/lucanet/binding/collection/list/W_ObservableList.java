package com.lucanet.binding.collection.list;

import com.lucanet.base.collection.list.WList;

/**
 * Stand-in for the base library's list that reports each change to one listener, after the
 * change is made.
 */
public interface W_ObservableList<E> extends WList<E> {

    /**
     * Called after one element was added, removed or replaced. fromIndex is its index and toIndex
     * is fromIndex + 1; oldElement is null for ADDED, newElement is null for REMOVED.
     */
    @FunctionalInterface
    interface AfterChange<E> {

        void changed(W_ObservableList<E> list, ListChange op, int fromIndex, int toIndex, E oldElement, E newElement);
    }

    /**
     * Returns a new empty list without listener.
     */
    static <E> W_ObservableList<E> of() {
        return new ObservableList<>();
    }

    /**
     * Sets the listener, replacing an earlier one, and returns this list.
     */
    W_ObservableList<E> onAfterChange(AfterChange<E> l);
}
