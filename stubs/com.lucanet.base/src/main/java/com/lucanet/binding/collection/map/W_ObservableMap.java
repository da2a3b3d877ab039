package com.lucanet.binding.collection.map;

import com.lucanet.base.collection.map.WMap;

/**
 * Stand-in for the base library's map that announces each change to one listener before making
 * it. An exception thrown by the listener vetoes the change.
 */
public interface W_ObservableMap<K, V> extends WMap<K, V> {

    /**
     * Called before a key is added, replaced or removed. oldValue is null for WILL_ADD, newValue
     * is null for WILL_REMOVE.
     */
    @FunctionalInterface
    interface BeforeChange<K, V> {

        void changing(W_ObservableMap<K, V> map, MapChange op, K key, V oldValue, V newValue);
    }

    /**
     * Returns a new empty map without listener.
     */
    static <K, V> W_ObservableMap<K, V> of() {
        return new ObservableMap<>();
    }

    /**
     * Sets the listener, replacing an earlier one, and returns this map.
     */
    W_ObservableMap<K, V> onBeforeChange(BeforeChange<K, V> l);
}
