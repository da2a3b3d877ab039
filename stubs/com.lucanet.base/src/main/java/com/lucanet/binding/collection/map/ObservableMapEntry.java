package com.lucanet.binding.collection.map;

import com.lucanet.base.collection.map.RMap;

/**
 * Stand-in internals: an immutable map entry.
 */
record ObservableMapEntry<K, V>(K key, V value) implements RMap.Entry<K, V> {
}
