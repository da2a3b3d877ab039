/*
 * Records the values one revision adds to a list-based single-key index; removed values live in
 * the parent's set. Adds are appended unsorted and flagged. Every read path (reverse iteration,
 * key lookups, removal) first calls sortIfNeeded, so it works on values sorted by the index
 * comparator. The lock and volatile flag make concurrent readers sort only once.
 */
package ln.imdb.persistent.indices;

import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import ln.base_util.IteratorUtil;

import org.eclipse.collections.impl.list.mutable.FastList;

/**
 * Added values are kept in addedValues and sorted lazily; removals live in the parent's set.
 */
public class ListBasedListSingleKeyIndexChanges<K,V> extends ListSingleKeyIndexChanges<K, V> {
	private final FastList<V>addedValues = new FastList<V>();
	/**
	 * Volatile so the unlocked first check sees updates; the second check under the lock stops a
	 * repeated sort.
	 */
	private volatile boolean sortPending = false; 
	private final Object lock = new Object();
	
	@Override
	int size() {
		return addedValues.size();
	}
	
	@Override
	Iterator<V> reverseIterator(AbstractListBasedSingleKeyIndex<K,V> listBasedSingleKeyIndex) {
		sortIfNeeded(listBasedSingleKeyIndex);
		return new Iterator<V>() {
			// Starts at the last slot, so values come out in descending comparator order.
			int position = addedValues.size() -1;
			@Override
			public boolean hasNext() {
				return position >= 0;
			}
			@Override
			public V next() {
				if(!hasNext()) throw new NoSuchElementException();
				return addedValues.get(position--);
			}
			
			@Override
			public void remove() {
				// next() has already decremented position, so position + 1 is the value it last
				// returned.
				addedValues.remove(position + 1);
			}
		};
	}
	
	Iterator<V> filteredIteratorFromKey(K k, Predicate<V> filter, ListChangeListBasedSingleKeyIndex<K, V> index) {
		sortIfNeeded(index);
		int pos = IndexUtils.indexOfFirstSingle(addedValues, k, index.getComparator());
		// A negative result encodes an insertion point: pos -3 starts the iterator at index 2,
		// where k would go.
		ListIterator<V> iter = addedValues.listIterator(pos < 0 ? -(pos + 1) : pos);
		return new IndexUtils.PredicateIterator<>(iter, filter);
	}

	@Override
	Iterator<V> iteratorFromKey(K k, AbstractListBasedSingleKeyIndex<K, V> listBasedSingleKeyIndex) {
		sortIfNeeded(listBasedSingleKeyIndex);
		AbstractSingleKeyIndex.SingleFieldComparator<K, V> comparator = listBasedSingleKeyIndex.getComparator();
		int pos = IndexUtils.indexOfFirstSingle(addedValues, k, comparator);
		// No value with key k in this revision gives an empty iterator.
		if(pos < 0) {
			return IteratorUtil.getEmptyIterator();
		}
		else {
			ListIterator<V> liter = addedValues.listIterator(pos);
			return new IndexUtils.SingleKeyIterator<>(liter, k, comparator);
		}
	}



	@Override
	protected void addValue(AbstractListBasedSingleKeyIndex<K, V> listBasedSingleKeyIndex, V newValue) {
		addedValues.add(newValue);
		// Sorting is deferred, so a run of adds costs one sort at the next read.
		sortPending = true;
	}

	@Override
	protected boolean removeAddedValue(AbstractListBasedSingleKeyIndex<K, V> index, V object) {
		// Sort first: indexOfIdentity searches with the comparator and relies on sorted order.
		sortIfNeeded(index);
		int indexOfValue = IndexUtils.indexOfIdentity(addedValues, object, index.getComparator());
		if( indexOfValue >= 0 ) {
			Object deletedValue = addedValues.remove(indexOfValue);
			// The removed entry must be the same instance, not just an equal key.
			assert deletedValue == object : "inconsistency in index " + index + " while removing " + object;
			return true;
		}
		else {
			return false;
		}
	}
	

	private void sortIfNeeded(AbstractListBasedSingleKeyIndex<K, V> listBasedSingleKeyIndex) {
		if (sortPending) {
			synchronized (lock) {
				if (sortPending) {
					Collections.sort(addedValues, listBasedSingleKeyIndex.getComparator());
					sortPending = false;
				}
			}
		}
	}
}
