package com.lucanet.base.collection.iterate.underthehood;

import com.lucanet.base.collection.iterate.ObjectIterable;
import com.lucanet.base.collection.iterate.ObjectIterator;

/**
 * Stand-in for the base library's base class of iterables; subclasses supply only the iterator.
 */
public abstract class AbstractObjectIterable<T> implements ObjectIterable<T> {

    @Override
    public abstract ObjectIterator<T> iterator();
}
