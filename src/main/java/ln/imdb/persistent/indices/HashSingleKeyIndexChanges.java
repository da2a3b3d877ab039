/*
 * Stores the added values of a single-key index in one hash set per extracted key, which allows
 * lookup by key as well as iteration over all added values.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_util.IteratorUtil;

import org.eclipse.collections.impl.factory.Maps;
import org.eclipse.collections.impl.factory.Sets;

final class HashSingleKeyIndexChanges<K, V> extends ListSingleKeyIndexChanges<K, V> {

    private final Map<K, Set<V>> valuesByKey = Maps.mutable.empty();

    @Override
    int size() {
        int result = 0;
        for (Set<V> value : valuesByKey.values()) {
            result += value.size();
        }
        return result;
    }

    @Override
    Iterator<V> reverseIterator(AbstractListBasedSingleKeyIndex<K, V> index) {
        // Iteration order follows the hash map and its sets, not key order.
        return new IteratorUtil.WrapperIterator<>(valuesByKey.values().iterator());
    }

    @Override
    Iterator<V> iteratorFromKey(K key, AbstractListBasedSingleKeyIndex<K, V> index) {
        final Set<V> elements = valuesByKey.get(key);
        return (elements == null) ? IteratorUtil.<V>getEmptyIterator() : elements.iterator();
    }

    @Override
    protected void addValue(AbstractListBasedSingleKeyIndex<K, V> index, V value) {
		K key = index.getComparator().extractKey(value);
        Set<V> elements = valuesByKey.get(key);
        if (elements == null) {
            elements = Sets.mutable.empty();
            valuesByKey.put(key, elements);
        }
        assert !elements.contains(value) : "added element "+value+" to index "+this+" twice";
        elements.add(value);
    }

    @Override
    protected boolean removeAddedValue(AbstractListBasedSingleKeyIndex<K, V> index, V element) {
        final K key = index.getComparator().extractKey(element);
		Set<V> elements = valuesByKey.get(key);
        // The per-key set stays in the map even after it becomes empty; size counts it as zero,
        // and iteratorFromKey then iterates the empty set.
        return (elements != null) && elements.remove(element);
    }

}
