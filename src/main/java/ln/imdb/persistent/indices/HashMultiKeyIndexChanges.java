/*
 * Stores added elements of a multi-key index grouped by the list of their key field values, with
 * one hash set per key. Removing an added element drops its group once the set is empty, so
 * valuesByKey holds no empty sets and isEmpty can test the map directly.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_util.IteratorUtil;

import org.eclipse.collections.impl.factory.Maps;
import org.eclipse.collections.impl.factory.Sets;

final class HashMultiKeyIndexChanges<E> extends MultiKeyIndexChanges<E> {

    private final Map<List<Object>, Set<E>> valuesByKey = Maps.mutable.empty();

    @Override
    int size() {
        int result = 0;
        for (Set<E> value : valuesByKey.values()) {
            result += value.size();
        }
        return result;
    }

    @Override
    protected boolean isEmpty() {
        return super.isEmpty() && valuesByKey.isEmpty();
    }

    @Override
    Iterator<E> iterateValues(AbstractListBasedMultiKeyIndex<E> index) {
		return new IteratorUtil.WrapperIterator<>(valuesByKey.values().iterator());
    }

    @Override
    Iterator<E> iterateMatching(List<Object> key, AbstractListBasedMultiKeyIndex<E> index) {
        final Set<E> elements = valuesByKey.get(key);
        return (elements == null) ? IteratorUtil.<E>getEmptyIterator() : elements.iterator();
    }

    @Override
    protected void addValue(AbstractListBasedMultiKeyIndex<E> index, E value) {
		List<Object> key = index.getComparator().getFieldValues(value);
		Set<E> elements = valuesByKey.get(key);
        if (elements == null) {
            elements = Sets.mutable.empty();
            valuesByKey.put(key, elements);
        }
        // Adding the same element twice under one key fails this assertion when assertions are
        // enabled.
        assert !elements.contains(value) : "added element "+value+" to index "+this+" twice";
        elements.add(value);
    }

    @Override
    protected boolean removeAddedValue(AbstractListBasedMultiKeyIndex<E> index, E element) {
		List<Object> key = index.getComparator().getFieldValues(element);
		Set<E> elements = valuesByKey.get(key);
		boolean result = (elements != null) && elements.remove(element);
		if (result && elements.isEmpty()) {
            valuesByKey.remove(key);
        }
        return result;
    }

}
