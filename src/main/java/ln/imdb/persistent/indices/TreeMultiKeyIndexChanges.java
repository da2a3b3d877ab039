/*
 * Holds the added elements of a multi-key index in a tree of nodes, one level per key position,
 * starting at depth 0. Every method that needs the key positions casts the index to
 * TreeChangeListBasedMultiKeyIndex, so other index types fail with a ClassCastException. Iterating
 * over all values needs no index.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;
import java.util.List;

class TreeMultiKeyIndexChanges<E> extends MultiKeyIndexChanges<E> {

    private final Node<E> root = new MapInnerNode<>();

    @Override
    protected boolean isEmpty() {
        return super.isEmpty() && root.isEmpty();
    }

    @Override
    int size() {
        return root.size();
    }

    @Override
    Iterator<E> iterateValues(final AbstractListBasedMultiKeyIndex<E> ax) {
        return root.iterator();
    }

    @Override
    Iterator<E> iterateMatching(List<Object> key, AbstractListBasedMultiKeyIndex<E> ax) {
		final TreeChangeListBasedMultiKeyIndex<E> index = (TreeChangeListBasedMultiKeyIndex<E>) ax;
        // Looks up the values for the given key starting from the root at level 0.
        return root.getValues(key, index.getKeyPositions(), 0);
    }

    @Override
    protected boolean removeAddedValue(AbstractListBasedMultiKeyIndex<E> ax, E element) {
        final TreeChangeListBasedMultiKeyIndex<E> index = (TreeChangeListBasedMultiKeyIndex<E>) ax;
        final List<Object> key = index.getComparator().getFieldValues(element);
        return root.removeElement(key, index.getKeyPositions(), 0, element);
    }

    @Override
    protected void addValue(AbstractListBasedMultiKeyIndex<E> ax, E value) {
        final TreeChangeListBasedMultiKeyIndex<E> index = (TreeChangeListBasedMultiKeyIndex<E>) ax;
		final List<Object> key = index.getComparator().getFieldValues(value);
        root.addElement(key, index.getKeyPositions(), 0, value);
    }

}
