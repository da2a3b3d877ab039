package com.lucanet.base.collection.set;

import com.lucanet.base.collection.iterate.ObjectIterable;

/**
 * Stand-in for the base library's mutable set. Not a java.util.Set. ln.imdb only extends it
 * and calls inject, so the stand-in has no implementation of its own.
 */
public interface WSet<E> extends ObjectIterable<E> {

    /**
     * Adds e if no equal element is present.
     */
    void inject(E e);
}
