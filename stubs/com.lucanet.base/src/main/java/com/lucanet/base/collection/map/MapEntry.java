package com.lucanet.base.collection.map;

/**
 * Stand-in internals: an immutable map entry.
 */
record MapEntry<K, V>(K key, V value) implements RMap.Entry<K, V> {
}
