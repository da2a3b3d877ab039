package com.lucanet.binding.collection.map;

import com.lucanet.base.collection.JdkCollectionBridge;
import com.lucanet.base.collection.iterate.ObjectIterable;
import com.lucanet.base.collection.iterate.ObjectIterator;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in internals: the W_ObservableMap implementation over a LinkedHashMap. The snapshot code
 * reads the field {@code listener} by reflection, so it keeps that name.
 */
final class ObservableMap<K, V> implements W_ObservableMap<K, V> {

    private final Map<K, V> entries = new LinkedHashMap<>();
    private BeforeChange<K, V> listener;

    @Override
    public W_ObservableMap<K, V> onBeforeChange(BeforeChange<K, V> l) {
        listener = l;
        return this;
    }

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
        boolean present = entries.containsKey(key);
        if (listener != null) {
            listener.changing(this, present ? MapChange.WILL_REPLACE : MapChange.WILL_ADD, key,
                    entries.get(key), value);
        }
        entries.put(key, value);
    }

    @Override
    public void absent(K key) {
        if (!entries.containsKey(key)) {
            return;
        }
        if (listener != null) {
            listener.changing(this, MapChange.WILL_REMOVE, key, entries.get(key), null);
        }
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
                return new ObservableMapEntry<>(e.getKey(), e.getValue());
            }
        };
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
