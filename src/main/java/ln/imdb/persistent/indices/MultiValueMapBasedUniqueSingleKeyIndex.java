/*
 * Keeps a unique index in which one value may hold several keys, with each key mapping to at most
 * one value. A value that reports no keys goes into a separate set instead, so it is still counted
 * and iterated. getOrAdd and remove read the keys from the value each time, so a value must report
 * at removal the same keys it had when added. Since one value can sit under many keys, size and
 * getAllElements remove the repeats. The map and the keyless set are persisted as fields 0 and 1;
 * owner is transient.
 */
package ln.imdb.persistent.indices;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.Transient;

import org.eclipse.collections.api.set.MutableSet;
import org.eclipse.collections.impl.factory.Sets;
import org.jetbrains.annotations.Nullable;

public class MultiValueMapBasedUniqueSingleKeyIndex<K, V extends MultiValueIndexable<K>> extends DefaultPersistentObject implements UniqueSingleKeyIndex<K,V>, DefaultObjectGraphMember {
    @Transient
    private transient PersistentObject<?> owner;
    /**
     * A value with keys x and y appears here twice, once under each key.
     */
    private PersistentMap<K,V> map = new PersistentHashMap<>();
    /**
     * Holds values whose getKeys is empty; getElement cannot find them.
     */
    private PersistentSet<V> valuesWithoutKey = new PersistentHashSet<>();

    public MultiValueMapBasedUniqueSingleKeyIndex() {
    }

    @Nullable
    @Override
    public V getElement(K key) {
        return map.get(key);
    }

    @Override
    public V getOrAdd(V indexable) {
        Collection<K> keys = indexable.getKeys();
        if (keys.isEmpty()) {
            // The set refuses a value it already holds, which makes a second add of a keyless
            // value throw.
            boolean wasAdded = valuesWithoutKey.add(indexable);
            // was already there, twice added?
            if (!wasAdded) {
                throw new IllegalStateException("added '" + indexable + "' a second time");
            }
        } else {
            // Records the keys this call has claimed so far, so they can be undone on a conflict.
            Collection<K> taken = new HashSet<>();
            for (K key : keys) {
                // A key already taken keeps its holder; the keys this call took are given back
                // before this throws.
                V prev = map.putIfAbsent(key, indexable);
                // A key listed twice by the same value finds that value itself here on its second
                // turn, and that throws too.
                if (prev != null) {
                    taken.forEach(map::remove);
                    throw new IllegalStateException(
                            "added a second object for unique index '" + this + "' for key '" + key + "'");
                }
                taken.add(key);
            }
        }
        return indexable;
    }

    @Override
    public void remove(V indexable) {
        Collection<K> keys = indexable.getKeys();
        if (keys.isEmpty()) {
            boolean wasRemoved = valuesWithoutKey.remove(indexable);
            if (!wasRemoved) {
                // Failures here are reported through Logger.fatal instead of being thrown as in
                // getOrAdd.
                Logger.fatal(Text.safeValueOf("inconsistency while removing element '" + indexable + "' without keys"));
            }
        } else {
            for (K key : keys) {
                // Every key of this value is removed even when a mismatch was found on an earlier
                // one; a key held by another value keeps it.
                if (!map.remove(key, indexable)) {
                    Logger.fatal(Text.safeValueOf("inconsistency while removing element '" + indexable + "' with key '" + key + "' on index '" + this + "'"));
                }
            }
        }
    }

    @Override
    public Iterator<V> getAllElements() {
        MutableSet<V> filter = Sets.mutable.empty();
        // filter::add is true only the first time a value is seen, which lets a value under
        // several keys through once; the keyless values follow.
        Iterator<V> mapIterator = IteratorUtil.getFilterIterator(map.values().iterator(), filter::add);
        Iterator<V> withoutKeyIterator = valuesWithoutKey.iterator();
        return new IteratorUtil.MultipleIterator<>(mapIterator, withoutKeyIterator);
    }

    @Override
    public int size() {
        // With A keyed by x and y, B by z and C keyless, the map holds three entries and the set
        // two values, and the result is 2 + 1 = 3.
        return new HashSet<>(map.values()).size() + valuesWithoutKey.size();
    }

    @Override
    public boolean isPresent(V indexable) {
        Collection<K> keys = indexable.getKeys();
        if (keys.isEmpty()) {
            return valuesWithoutKey.contains(indexable);
        } else {
            for (K key : keys) {
                // True as soon as any one of the keys is registered, whichever value holds it.
                if (map.containsKey(key)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public PersistentObject<?> getOwner() {
        return owner;
    }

    @Override
    public void setOwner(PersistentObject owner) {
        // Both collections become children of this index, and this index a child of the given
        // owner.
        map.setOwner(this);
        valuesWithoutKey.setOwner(this);
        this.owner = owner;
    }

    @Override
    public int _ln_getFieldCount() {
        // Must match the switches: 0 is map, 1 is valuesWithoutKey.
        return 2;
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return map;
            case 1:
                return valuesWithoutKey;
            default:
                throw new IllegalStateException("unknown field index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                map = (PersistentMap<K, V>) value;
                return;
            case 1:
                valuesWithoutKey = (PersistentSet<V>) value;
                return;
            default:
                throw new IllegalStateException("unknown field index: " + index);
        }
    }

    @Override
    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "map";
            case 1:
                return "valuesWithoutKey";
            default:
                throw new IllegalStateException("unknown field index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        return false;
    }

    /**
     * Field initializers still run after super, so both collections start empty until
     * _ln_setFieldValue replaces them.
     */
    public MultiValueMapBasedUniqueSingleKeyIndex(LogConstructorElement elem) {
        super(elem);
    }
    public MultiValueMapBasedUniqueSingleKeyIndex(InstanceConstructorElement elem) {
        super(elem);
    }
}
