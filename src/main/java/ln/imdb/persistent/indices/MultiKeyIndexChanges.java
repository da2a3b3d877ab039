package ln.imdb.persistent.indices;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.collections.impl.factory.Maps;

/**
 * <p>
 * Keeps two collections, one of the added elements and one of the removed elements.
 * <p>
 * An added element is recorded as an add. A removed element is first looked up among the added
 * ones, and only if it is not there is it put into the removed collection.
 * <p>
 * This class holds all of a user's changes to an index, adds as well as removes.
 */
abstract class MultiKeyIndexChanges<E> {
    /**
     * Values removed in this change set that it did not add itself. Key and value are the same
     * instance, so a re-add can return it.
     */
    private final Map<E, E> removedValues = Maps.mutable.empty();

    /**
     * Re-adding a value removed in this change set cancels the removal and returns the stored
     * instance. Only otherwise is the add recorded.
     */
    E takePendingOrAdd(AbstractListBasedMultiKeyIndex<E> index, E value) {
        E realValue = removedValues.remove(value);
        if (realValue == null) {
            addValue(index, value);
            return value;
        } else {
            return realValue;
        }
    }

    /**
     * Removing a value added in this same change set cancels the add. Only otherwise is it
     * recorded as removed.
     */
    void recordRemoval(AbstractListBasedMultiKeyIndex<E> index, E value) {
        if (!removeAddedValue(index, value)) {
            removedValues.put(value, value);
        }
    }

    protected abstract void addValue(AbstractListBasedMultiKeyIndex<E> index, E value);

    protected abstract boolean removeAddedValue(AbstractListBasedMultiKeyIndex<E> index, E element);

    Set<E> removedValues() {
        return removedValues.keySet();
    }

    /**
     * size() must equal the number of values iterateValues yields, because both are passed to the
     * merge together.
     */
    void writeChanges(AbstractListBasedMultiKeyIndex<E> index) {
        index.mergeChanges(iterateValues(index), this.size(), removedValues.keySet(), true);
    }

    abstract int size();

    abstract Iterator<E> iterateValues(AbstractListBasedMultiKeyIndex<E> index);

    abstract Iterator<E> iterateMatching(List<Object> key, AbstractListBasedMultiKeyIndex<E> index);

    /**
     * Subclasses that hold further values extend this check.
     * @return {@code true} if no removed values are recorded
     */
    protected boolean isEmpty() {
        return removedValues.isEmpty();
    }

}
