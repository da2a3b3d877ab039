package com.lucanet.base.collection.map;

import com.lucanet.base.collection.iterate.ObjectIterable;

/**
 * Stand-in for the base library's read-only view of a map. Iterating it yields its entries.
 */
public interface RMap<K, V> extends ObjectIterable<RMap.Entry<K, V>> {

    /**
     * One key and its value.
     */
    interface Entry<K, V> {

        K key();

        V value();
    }

    /**
     * Returns the value stored for key, or null if there is none (or null is stored).
     */
    V getOrNull(K key);

    /**
     * Returns a live, read-only view of the values in iteration order.
     */
    ObjectIterable<V> values();
}
