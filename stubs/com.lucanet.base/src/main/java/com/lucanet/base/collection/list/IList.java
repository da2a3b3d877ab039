package com.lucanet.base.collection.list;

import com.lucanet.base.collection.iterate.ObjectIterable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;

/**
 * Stand-in for the base library's immutable list.
 */
public interface IList<E> extends RList<E> {

    @SafeVarargs
    static <E> IList<E> of(E... elements) {
        return new ImmutableList<>(new ArrayList<>(Arrays.asList(elements)));
    }

    /**
     * Returns an immutable copy of src.
     */
    static <E> IList<E> ofAll(ObjectIterable<? extends E> src) {
        List<E> copy = new ArrayList<>();
        for (E e : src) {
            copy.add(e);
        }
        return new ImmutableList<>(copy);
    }

    /**
     * Returns a collector that gathers stream elements, in encounter order, into an IList.
     */
    static <E> Collector<E, ?, IList<E>> collector() {
        return Collector.<E, List<E>, IList<E>>of(ArrayList::new, List::add,
                (a, b) -> {
                    a.addAll(b);
                    return a;
                },
                ImmutableList::new);
    }

    /**
     * @throws java.util.NoSuchElementException if the list is empty
     */
    E first();

    /**
     * @throws java.util.NoSuchElementException if the list is empty
     */
    E last();

    /**
     * Returns the last element, or null if the list is empty.
     */
    E lastOrNull();

    /**
     * Returns the index of the first element that p accepts, or -1.
     */
    int indexOfFirstMatch(Predicate<? super E> p);

    /**
     * Returns a new list of f applied to each element, in order.
     */
    <R> IList<R> map(Function<? super E, ? extends R> f);
}
