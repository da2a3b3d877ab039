package com.lucanet.base.collection.map;

import com.lucanet.base.collection.JdkCollectionBridge;
import com.lucanet.base.collection.iterate.ObjectIterable;
import com.lucanet.base.collection.iterate.ObjectIterator;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in internals: the WMap implementation over a LinkedHashMap, which the observable map
 * extends.
 */
public class MutableMap<K, V> implements WMap<K, V> {

    protected final Map<K, V> entries = new LinkedHashMap<>();

    @Override
    public V getOrNull(K key) {
        return entries.get(key);
    }

    @Override
    public ObjectIterable<V> values() {
        return JdkCollectionBridge.asYdkObjectIterable(entries.values());
    }

    @Override
    public void force(K key, V value) {
        entries.put(key, value);
    }

    @Override
    public void absent(K key) {
        entries.remove(key);
    }

    /**
     * Yields a fresh entry per step, holding the key and value at that moment.
     */
    @Override
    public ObjectIterator<Entry<K, V>> iterator() {
        Iterator<Map.Entry<K, V>> it = entries.entrySet().iterator();
        return new ObjectIterator<Entry<K, V>>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Entry<K, V> next() {
                Map.Entry<K, V> e = it.next();
                return new MapEntry<>(e.getKey(), e.getValue());
            }
        };
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
