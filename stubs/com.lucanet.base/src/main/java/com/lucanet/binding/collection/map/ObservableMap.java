package com.lucanet.binding.collection.map;

import com.lucanet.base.collection.map.MutableMap;

/**
 * Stand-in internals: the W_ObservableMap implementation, a map that asks its listener before each
 * change, so the listener can veto it by throwing. The snapshot code reads the field
 * {@code listener} by reflection, so it keeps that name.
 */
final class ObservableMap<K, V> extends MutableMap<K, V> implements W_ObservableMap<K, V> {

    private BeforeChange<K, V> listener;

    @Override
    public W_ObservableMap<K, V> onBeforeChange(BeforeChange<K, V> l) {
        listener = l;
        return this;
    }

    @Override
    public void force(K key, V value) {
        if (listener != null) {
            listener.changing(this, entries.containsKey(key) ? MapChange.WILL_REPLACE : MapChange.WILL_ADD, key, entries.get(key), value);
        }
        super.force(key, value);
    }

    @Override
    public void absent(K key) {
        if (!entries.containsKey(key)) {
            return;
        }
        if (listener != null) {
            listener.changing(this, MapChange.WILL_REMOVE, key, entries.get(key), null);
        }
        super.absent(key);
    }
}
