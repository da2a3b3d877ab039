package ln.imdb.persistent.indices;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.collections.impl.factory.Sets;

/**
 * this class temporarily records all changes Adding or Removing entries from an index.
 * The changes are merged into the index's iterators at read time and can be applied to the index in one step.
 */

abstract public class ListSingleKeyIndexChanges<K,V> {
	/**
	 * Values removed in this change set; added values are kept by the subclass.
	 */
	private final Set<V> removedValues = Sets.mutable.empty();

	/**
	 * An add first cancels a recorded removal of the same value, so removing and then adding x
	 * leaves no change.
	 */
	void applyAdd(AbstractListBasedSingleKeyIndex<K,V> listBasedSingleKeyIndex, V newValue) {
		boolean removedExisting = removedValues.remove(newValue);
		if(!removedExisting) {
			addValue(listBasedSingleKeyIndex, newValue);
		}
	}



	/**
	 * A removal first cancels a pending add of the same value, and is recorded only when there was
	 * none.
	 */
	void applyRemove(AbstractListBasedSingleKeyIndex<K, V> index, V value) {
		boolean removedAddedValue = removeAddedValue(index, value);
		if(! removedAddedValue ) {
			removedValues.add(value);
		}
	}

	/**
	 * add a value to the list of added values
	 *
	 * @param newValue
	 */
	protected abstract void addValue(AbstractListBasedSingleKeyIndex<K, V> index, V newValue);

	protected abstract boolean removeAddedValue(AbstractListBasedSingleKeyIndex<K, V> index, V object);

	Set<V> getRemovedValues() {
		return removedValues;
	}
	
	void applyTo(AbstractListBasedSingleKeyIndex<K,V> index) {
		// Adds are handed over in reverse order, with their count and the removed set, in a single
		// call.
		index.applyChanges(reverseIterator(index), size(), removedValues, true);
	}


	abstract int size();


	/**
	 * return a reverse iterator for all added values
	 *
	 * @param listBasedSingleKeyIndex
	 *
	 * @return the added values as an iterator in reverse order
	 */
	abstract Iterator<V> reverseIterator(AbstractListBasedSingleKeyIndex<K,V> listBasedSingleKeyIndex);

	abstract Iterator<V> iteratorFromKey(K k, AbstractListBasedSingleKeyIndex<K,V> listBasedSingleKeyIndex);

}
