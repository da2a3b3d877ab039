package com.lucanet.base.collection.map;

/**
 * Stand-in for the base library's mutable map. Keeps insertion order and allows null values.
 * Not a java.util.Map.
 */
public interface WMap<K, V> extends RMap<K, V> {

    /**
     * Returns a new empty map.
     */
    static <K, V> WMap<K, V> of() {
        return new MutableMap<>();
    }

    /**
     * Stores value for key, replacing any earlier value; value may be null.
     */
    void force(K key, V value);

    /**
     * Removes key and its value, if present.
     */
    void absent(K key);
}
