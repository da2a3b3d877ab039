package com.lucanet.base.collection.iterate;

import java.util.Iterator;

/**
 * Stand-in for the base library's iterator type. Adds nothing to {@link Iterator}; removal is
 * unsupported unless an implementation overrides {@code remove()}.
 */
public interface ObjectIterator<T> extends Iterator<T> {
}
