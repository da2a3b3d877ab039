package com.lucanet.binding.collection.set;

import com.lucanet.base.collection.set.WSet;

/**
 * Stand-in for the base library's observable set. ln.imdb only tests for it with instanceof,
 * so the stand-in has no implementation of its own.
 */
public interface W_ObservableSet<E> extends WSet<E> {
}
