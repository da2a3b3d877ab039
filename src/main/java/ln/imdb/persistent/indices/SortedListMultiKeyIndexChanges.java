/*
 * Keeps the added elements of a multi-key index in a list sorted by the index's comparator. Adds
 * only append and mark the list unsorted. The sort happens lazily before any read or removal,
 * guarded by a volatile flag and a lock object so that concurrent callers sort only once per batch
 * of adds.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import ln.base_util.IteratorUtil;

import org.eclipse.collections.impl.list.mutable.FastList;

class SortedListMultiKeyIndexChanges<E> extends MultiKeyIndexChanges<E> {
    private final FastList<E> sortedValues = new FastList<>();
    private volatile boolean needsSort = false;
    private final Object sortLock = new Object();

    @Override
    protected boolean isEmpty() {
        return super.isEmpty() && sortedValues.isEmpty();
    }

    @Override
    int size() {
        return sortedValues.size();
    }

    @Override
    Iterator<E> iterateValues(final AbstractListBasedMultiKeyIndex<E> index) {
        sortIfNeeded(index);
        return new Iterator<E>() {
            // Starts at the last element and walks down, so values come out in descending
            // comparator order.
            int position = sortedValues.size() - 1;

            @Override
            public boolean hasNext() {
                try {
                    return position >= 0;
                } catch (NoSuchElementException e) {
                    throw passThrough(e);
                }
            }

            @Override
            public E next() {
                try {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    return sortedValues.get(position--);
                } catch (NoSuchElementException e) {
                    throw passThrough(e);
                }
            }

            @Override
            public void remove() {
                // position was already decremented by next, so position + 1 is the element just
                // returned.
                sortedValues.remove(position + 1);
            }

            // Returns the exception itself, so next and hasNext rethrow it unchanged.
            private NoSuchElementException passThrough(NoSuchElementException e) {
                return e;
            }
        };
    }

    @Override
    Iterator<E> iterateMatching(List<Object> key, AbstractListBasedMultiKeyIndex<E> index) {
        sortIfNeeded(index);
        AbstractMultiKeyIndex.MultiFieldComparator comparator = index.getComparator();
        // A negative start index means no element has this key; otherwise the iterator runs from
        // the first match.
        final int startIndex = IndexUtils.indexOfFirstMulti(sortedValues, key, comparator);
        return startIndex < 0 ? IteratorUtil.<E>getEmptyIterator() : new IndexUtils.MultiKeyIterator<>(sortedValues.listIterator(startIndex), key, comparator);
    }

    @Override
    protected void addValue(AbstractListBasedMultiKeyIndex<E> index, E value) {
        sortedValues.add(value);
        needsSort = true;
    }

    @Override
    protected boolean removeAddedValue(AbstractListBasedMultiKeyIndex<E> index, E element) {
        sortIfNeeded(index);
        // The list is sorted first so the lookup by comparator works; the match itself is made by
        // identity.
        final int pos = IndexUtils.indexOfIdentity(sortedValues, element, index.getComparator());
        if (pos >= 0) {
            final E previous = sortedValues.remove(pos);
            assert previous == element : "inconsistency in index " + index + " while removing " + element;
            return true;
        } else {
            return false;
        }
    }

    private void sortIfNeeded(AbstractListBasedMultiKeyIndex<E> index) {
        if (needsSort) {
            synchronized (sortLock) {
                // Checked again inside the lock because another thread may have sorted while this
                // one waited.
                if (needsSort) {
                    sortedValues.sort(index.getComparator());
                    needsSort = false;
                }
            }
        }
    }
}
