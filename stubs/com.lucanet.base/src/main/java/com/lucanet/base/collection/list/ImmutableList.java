package com.lucanet.base.collection.list;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Stand-in internals: the IList implementation. It owns its JDK list and never changes it.
 */
final class ImmutableList<E> extends ListBase<E> implements IList<E> {

    ImmutableList(List<E> owned) {
        super(owned);
    }

    @Override
    public E first() {
        if (elements.isEmpty()) {
            throw new NoSuchElementException("empty list");
        }
        return elements.get(0);
    }

    @Override
    public E last() {
        if (elements.isEmpty()) {
            throw new NoSuchElementException("empty list");
        }
        return elements.get(elements.size() - 1);
    }

    @Override
    public E lastOrNull() {
        return elements.isEmpty() ? null : elements.get(elements.size() - 1);
    }

    @Override
    public int indexOfFirstMatch(Predicate<? super E> p) {
        for (int i = 0; i < elements.size(); i++) {
            if (p.test(elements.get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public <R> IList<R> map(Function<? super E, ? extends R> f) {
        List<R> mapped = new ArrayList<>(elements.size());
        for (E e : elements) {
            mapped.add(f.apply(e));
        }
        return new ImmutableList<>(mapped);
    }
}
