package com.lucanet.base.collection.list;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in internals: the IListBuilder implementation.
 */
final class ListBuilder<E> implements IListBuilder<E> {

    private final List<E> elements = new ArrayList<>();

    @Override
    public IListBuilder<E> inject(E e) {
        elements.add(e);
        return this;
    }

    @Override
    public IList<E> build() {
        return new ImmutableList<>(new ArrayList<>(elements));
    }
}
