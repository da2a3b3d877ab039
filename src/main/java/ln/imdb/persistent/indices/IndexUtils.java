/*
 * Utilities for the sorted lists behind the indices: lazy iterators over such lists, binary
 * searches for key runs and for one particular object, and a batch update that applies additions
 * and removals to a sorted list. The search helpers take a FastList that must already be sorted by
 * the comparator they are given, and they return the usual negative code when nothing matches.
 * logarithmicUpdate picks one of two merge strategies and empties the caller's remove set. Both
 * strategies reject null list elements, because null means "exhausted" or "nothing buffered"
 * inside the merges and iterators.
 */
package ln.imdb.persistent.indices;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ln.base_util.IteratorUtil;
import ln.base_util.Tuple;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.jetbrains.annotations.NotNull;

public final class IndexUtils {
	private IndexUtils() {
		throw new UnsupportedOperationException("util class");
	}

    /**
     * Yields every element of origIterator that is not in excluded, then every element of
     * addtlIterator unfiltered. The exclusion set is read lazily during iteration, so changes to
     * it before the first iterator is drained still take effect.
     */
    @NotNull
    public static <E> Iterator<E> createAddRemoveIterator(@NotNull Iterator<E> origIterator,
                                                          @NotNull Iterator<E> addtlIterator,
                                                          @NotNull Set<E> excluded) {
        final IteratorUtil.MultipleIterator<E> multipleIterator = new IteratorUtil.MultipleIterator<>();
        multipleIterator.addIterator(new SetExcludingIterator<>(excluded, origIterator));

        multipleIterator.addIterator(addtlIterator);
        return multipleIterator;
    }

    /**
     * Filters the source by skipping members of the set, using one element of look-ahead. pending
     * holds an element that hasNext has already taken from the source; null means nothing is
     * buffered.
     */
    private static class SetExcludingIterator<E> implements Iterator<E> {
	    private final Set<E> excluded;
	    private final Iterator<E> source;
	    private E pending;

	    SetExcludingIterator(@NotNull Set<E> excludeSet, @NotNull Iterator<E> originalIterator) {
	        source = originalIterator;
	        excluded = excludeSet;
        }

        @Override
        public boolean hasNext() {
            // Repeated hasNext calls must not advance the source again, so a buffered element
            // answers at once.
            if (pending != null) {
                return true;
            } else {
                while (source.hasNext()) {
                    E possibleNextObject = source.next();
                    if (!excluded.contains(possibleNextObject)) {
                        pending = possibleNextObject;
                        return true;
                    }
                }
                return false;
            }
        }

        @Override
        public E next() {
            // hasNext fills pending if needed; clearing it afterwards makes the following hasNext
            // fetch a fresh element.
            if (hasNext()) {
                E next = pending;
                pending = null;
                return next;
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Can't remove elements from index with iterator.remove(). Use index.remove(element) instead!");
        }
    }

    /**
     * Yields elements from the source only while the comparator reports them equal to keys. It
     * stops at the first mismatch, so the source must present all matching elements first and in
     * one contiguous run, as a sorted list does from the position given by indexOfFirstMulti.
     */
    static final class MultiKeyIterator<E>  implements Iterator<E> {
	    private final Iterator<E> source;
	    private final List<Object> keys;
	    private E pending;
	    private final AbstractMultiKeyIndex.MultiFieldComparator<E> comparator;


        MultiKeyIterator(Iterator<E> multiFieldIterator, List<Object> keysList, AbstractMultiKeyIndex.MultiFieldComparator<E> multiFieldComparator) {
            this.source = multiFieldIterator;
            this.keys = keysList;
            this.comparator = multiFieldComparator;
        }

        public boolean hasNext() {
            if (this.pending != null) {
                return true;
            } else if (!this.source.hasNext()) {
                return false;
            } else {
                E possibleNext = this.source.next();
                // The first non-matching element has already been taken from the source here and
                // is dropped, not buffered.
                if (this.comparator.compare(possibleNext, this.keys) != 0) {
                    return false;
                } else {
                    this.pending = possibleNext;
                    return true;
                }
            }
        }

        public E next() {
            if (this.hasNext()) {
                E next = this.pending;
                this.pending = null;
                return next;
            } else {
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            throw new UnsupportedOperationException("snh - not implemented yet: remove");
        }
    }

    /**
     * Same take-while behaviour as MultiKeyIterator, but it checks a single key through
     * compareKey.
     */
    static final class SingleKeyIterator<K, V> implements Iterator<V> {
        private final Iterator<V> source;
        private final K key;
        private final AbstractSingleKeyIndex.SingleFieldComparator<K, V> comparator;
        private V pending;

        SingleKeyIterator(Iterator<V> singleFieldIterator, K key, AbstractSingleKeyIndex.SingleFieldComparator<K, V> singleFieldComparator) {
            this.source = singleFieldIterator;
            this.key = key;
            this.comparator = singleFieldComparator;
        }

        public boolean hasNext() {
            if (this.pending != null) {
                return true;
            } else if (!this.source.hasNext()) {
                return false;
            } else {
                V possibleNext = this.source.next();
                if (this.comparator.compareKey(possibleNext, this.key) != 0) {
                    return false;
                } else {
                    this.pending = possibleNext;
                    return true;
                }
            }
        }

        public V next() {
            if (this.hasNext()) {
                V next = this.pending;
                this.pending = null;
                return next;
            } else {
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            throw new UnsupportedOperationException("snh - not implemented yet: remove");
        }
    }

    /**
     * Yields source elements while the predicate holds and ends at the first element that fails
     * it. It does not skip that element and keep filtering, so matches after a failure are never
     * reached.
     */
    static final class PredicateIterator<E> implements Iterator<E> {
        private final Iterator<E> source;
        private final Predicate<E> predicate;
        private E pending = null;

        PredicateIterator(Iterator<E> origIterator, Predicate<E> nextMustMatchPredicate) {
            source = origIterator;
            predicate = nextMustMatchPredicate;
        }

        @Override
        public boolean hasNext() {
            if (this.pending != null) {
                return true;
            } else if (!this.source.hasNext()) {
                return false;
            } else {
                E possibleNext = this.source.next();
                if (!predicate.test(possibleNext)) {
                    return false;
                } else {
                    this.pending = possibleNext;
                    return true;
                }
            }
        }

        public E next() {
            if (this.hasNext()) {
                E next = this.pending;
                this.pending = null;
                return next;
            } else {
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            throw new UnsupportedOperationException("no remove");
        }
    }

    /**
     * returns the index of the first entry that is equal using comparator.
     *
     * @param list       sorted list to search in
     * @param key        the key values to compare with
     * @param comparator the comparator used
     * @return the position of the first equal entry, or a negative value if none was found
     */
    @SuppressWarnings("Duplicates")
    static <E> int indexOfFirstMulti(FastList<E> list, List<Object> key, AbstractMultiKeyIndex.MultiFieldComparator<E> comparator) {
        // Binary search lands on some matching entry, which is not necessarily the first in a run
        // of equal keys.
        int index = binarySearchMulti(list, key, comparator);
        if (index < 0) return index;

        // rewind to first position with key == lookedUp
        while (index > 0 && comparator.compare(list.get(index - 1), key) == 0) index--;

        // Holds because the binary search returned a real match, and rewinding only steps onto
        // entries that also match.
        assert index >= 0 && index < list.size() && comparator.compare(list.get(index), key) == 0;
        return index;
    }

    /**
     * returns the index of the first entry that is equal using the given comparator
     *
     * @param list  list to search in
     * @param key   the object to compare with
     * @param ord  the 'Comparator' instance used
     * @param <K>   type of object to compare with
     * @param <V>   type of list elements
     * @return the position of first equals object in list
     */
    @SuppressWarnings("Duplicates")
    static <K,V> int indexOfFirstSingle(FastList<V> list, K key, AbstractSingleKeyIndex.SingleFieldComparator<K,V> ord) {
        // Example with keys [1,2,2,2,3] and key 2: the search probes mid 2, finds a match, and the
        // rewind below moves to 1 and stops because entry 0 holds 1.
        int index = binarySearchSingle(list, key, ord);
        if (index < 0) return index;

        // rewind to first position with key == lookedUp
        while (index > 0 && ord.compareKey(list.get(index - 1), key) == 0) index--;

        assert index >= 0 && index < list.size() && ord.compareKey(list.get(index), key) == 0;
        return index;
    }

    /**
     * Finds the position of this exact instance (reference equality) among the entries the
     * comparator considers equal to it. It returns -1, not an insertion code, when the object is
     * absent.
     */
    static <E> int indexOfIdentity(FastList<E> list, E object, Comparator<E> ord) {
        // The result may be any member of the run of comparator-equal entries, so the run is
        // scanned in both directions from here.
        int index = Collections.binarySearch(list, object, ord);
        if (index < 0) return -1;

        int i = index;
        // The forward scan stops at the instance itself, at the end of the list, or where the
        // comparator-equal run ends.
        while (i < list.size() && list.get(i) != object && ord.compare(list.get(i), object) == 0) {
            i++;
        }

        if (i < list.size() && list.get(i) == object) return i;

        // The backward scan starts one before the hit, because the forward scan already checked
        // the hit itself.
        i = index - 1;
        while (i >= 0 && list.get(i) != object && ord.compare(list.get(i), object) == 0) {
            i--;
        }

        return (i >= 0 && list.get(i) == object) ? i : -1;
    }

    private static <E> int binarySearchMulti(FastList<E> list, List<Object> key, AbstractMultiKeyIndex.MultiFieldComparator<E> comparator) {
        // On an empty list high is -1, the loop never runs, and the result is -1, meaning "insert
        // at 0".
        int low = 0, high = list.size() - 1;
        return binarySearchRangeMulti(list, low, high, key, comparator);
    }

    private static <K,V> int binarySearchSingle(FastList<V> list, K key, AbstractSingleKeyIndex.SingleFieldComparator<K,V> comparator) {
        int low = 0, high = list.size() - 1;
        return binarySearchRangeSingle(list, low, high, key, comparator);
    }

    private static <E> int binarySearchRangeMulti(FastList<E> list, int low, int high, List<Object> key, AbstractMultiKeyIndex.MultiFieldComparator<E> comparator) {
		// Standard iterative search over the inclusive range [low, high]. A hit returns its index;
		// a miss returns -(insertionPoint + 1), which is always negative, even for insertion point
		// 0.
		while (low <= high) {
			// overflowproof calculation of mid: low + (high-low) / 2
			int mid = (low + high) >>> 1;
			// A negative compare means the list entry sorts before the key, so the search
			// continues to the right.
			int cmp = comparator.compare(list.get(mid), key);

			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return mid; // key found
		}
		// Example with keys [1,3,5] and key 4: mid 1 gives 3<4 so low becomes 2; mid 2 gives 5>4
		// so high becomes 1; the loop ends and returns -3, meaning insertion point 2.
		return -(low + 1);  // key not found.
	}

    private static <K,V> int binarySearchRangeSingle(FastList<V> list, int low, int high, K key, AbstractSingleKeyIndex.SingleFieldComparator<K,V> comparator) {
        // Mirrors binarySearchRangeMulti, comparing through compareKey with a single key.
        while (low <= high) {
            // overflowproof calculation of mid: low + (high-low) / 2
            int mid = (low + high) >>> 1;
            int cmp = comparator.compareKey(list.get(mid), key);

            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);  // key not found.
    }



    /**
     * builds a new sorted list from the original without the unwanted elements and with the added elements at their corresponding position.
     * @param original        the sorted original list
     * @param elementsToAdd   the wanted elements
     * @param elementsToRemove unwanted elements (are removed after merge). Is empty after merge.
     * @return the merged list
     */
    static <T> FastList<T> logarithmicUpdate(List<T> original, List<T> elementsToAdd, Set<T> elementsToRemove, Comparator<T> comparator) {
        // Every element to remove must be in the original; this check runs only with assertions
        // enabled and costs one linear contains per element.
        assert containsAll(original, elementsToRemove);

        FastList<T> newList;
        // Few changes relative to the list size favour binary-searching each change's position.
        // Example: 100 originals with 3 adds and 2 removes gives 5 < 100, so logarithmicMerge is
        // used. With 4 originals, 3 adds and 2 removes it is linearMerge.
        if ((elementsToAdd.size() + elementsToRemove.size()) < original.size()) {
            newList = logarithmicMerge(original, elementsToAdd, elementsToRemove, comparator);
        } else {
            newList = linearMerge(original, elementsToAdd, elementsToRemove, comparator);
        }

        // The caller's remove set is emptied in both branches. linearMerge has usually drained it
        // already, while logarithmicMerge leaves it intact.
        elementsToRemove.clear();
        return newList;
    }

    /**
     * Uses List.contains, so membership is decided by equals, not by the comparator.
     */
    private static <T> boolean containsAll(List<T> search, Set<T> wantedContainments) {
        for (T t : wantedContainments) {
            if (!search.contains(t)) return false;
        }
        return true;
    }

    @SuppressWarnings("Duplicates")
    private static <T> FastList<T> logarithmicMerge(List<T> original, List<T> elementsToAdd, Set<T> elementsToRemove, Comparator<T> comparator) {
        // Sized for the expected result, so the list normally does not grow during the merge.
        final FastList<T> newList = new FastList<>(original.size() + elementsToAdd.size() - elementsToRemove.size());
        // Adds and removes are put in one list and sorted together. The Boolean flag marks each
        // entry: true is an add, false a remove.
        final List<Tuple<T, Boolean>> elementsToApply = new FastList<>(elementsToAdd.size() + elementsToRemove.size());

        elementsToApply.addAll(elementsToRemove.stream().map(t -> new Tuple<>(t, false)).collect(Collectors.toList()));
        elementsToApply.addAll(elementsToAdd.stream().map(t -> new Tuple<>(t, true)).collect(Collectors.toList()));
        elementsToApply.sort((a, b) -> comparator.compare(a.getElement1(), b.getElement1()));

        final int[] insertPositions = new int[elementsToApply.size()];

        // Fills insertPositions[i] with the index in original at which elementsToApply[i] belongs.
        // These positions are non-decreasing because the entries are sorted.
        computePositions(original, elementsToApply, insertPositions, 0, original.size() - 1, 0, elementsToApply.size() - 1, comparator);

        // lastAddedIndex is the next original element not yet copied. Each original element is
        // visited exactly once across both loops.
        int lastAddedIndex = 0;
        final Set<T> removeMarkers = new HashSet<>();
        for (int i = 0; i < elementsToApply.size(); i++) {
            // Copies original elements that lie before this entry's position, dropping any that
            // equal a pending remove marker.
            while (lastAddedIndex < insertPositions[i]) {

                // try to remove the element between inserts
                boolean remove = false;
                // The size check skips hashing while no removes are pending. Set.remove both tests
                // membership and consumes the marker, so duplicates in original lose only one
                // instance per marker.
                if (removeMarkers.size() != 0 && removeMarkers.remove(original.get(lastAddedIndex))) {
                    // object removed
                    remove = true;
                }

                if (!remove) {
                    newList.add(original.get(lastAddedIndex));
                }

                lastAddedIndex++;
            }

            if (elementsToApply.get(i).getElement2()) {
                newList.add(elementsToApply.get(i).getElement1());
            } else {
                // A remove is not applied here. It becomes a marker, and the matching element is
                // dropped when the copy loop reaches it at or after this position; removes search
                // leftmost, so the element cannot lie before it.
                removeMarkers.add(elementsToApply.get(i).getElement1());
            }
        }

        // copy elements from last inserted index to last element in original
        while (lastAddedIndex < original.size()) {
            boolean remove = false;
            if (removeMarkers.size() != 0 && removeMarkers.remove(original.get(lastAddedIndex))) {
                // object removed
                remove = true;
            }

            if (!remove) {
                newList.add(original.get(lastAddedIndex));
            }

            lastAddedIndex++;
        }

        assert isSorted(newList, comparator) : "unsorted list after merge";
        // The lower bound allows for removes whose elements were never met, which is why this is a
        // range and not an exact size.
        assert (newList.size() <= (original.size() + elementsToAdd.size()) && newList.size() >= (original.size() + elementsToAdd.size() - elementsToRemove.size()))
                : "wrong size after merge, should be smaller than " + (original.size() + elementsToAdd.size()) + "and bigger than " + (original.size() + elementsToAdd.size() - elementsToRemove.size()) + ", but was " + newList.size();
        assert removeMarkers.stream().noneMatch(newList::contains) : "remaining objects after IndexUtils.logarithmicUpdate:\n"
                + " - remaining removes:" + removeMarkers;

        return newList;
    }

    /**
     * Merges two collections linear as long both are sorted.
     *
     * @param original        the whole original list
     * @param elementsToAdd   the elements to be inserted somewhere in the original list (sorted here before merging)
     * @param elementsToRemove the elements to be removed from original
     * @return the merged collection
     */
    private static <T> FastList<T> linearMerge(List<T> original, List<T> elementsToAdd, Set<T> elementsToRemove, Comparator<T> comparator) {
        // Sorts the caller's list in place; the two-pointer merge below needs both inputs in
        // comparator order.
        elementsToAdd.sort(comparator);

        assert isSorted(original, comparator) : "original is unsorted before merge";
        assert isSorted(elementsToAdd, comparator) : "elementsToAdd is unsorted before merge";

        final int removeCount = elementsToRemove.size();
        final FastList<T> mergedList = new FastList<>(original.size() + elementsToAdd.size() - removeCount);

        Iterator<T> originalIterator = original.iterator();
        Iterator<T> addedIterator = elementsToAdd.iterator();

        T currentOriginal = nextNonNull(originalIterator);
        T currentAdded = nextNonNull(addedIterator);

        // Runs while both inputs have elements. nextNonNull returns null only when an iterator is
        // exhausted.
        while (currentOriginal != null && currentAdded != null) {
            if (elementsToRemove.size() > 0) {
                // Removal matches by equals against each original element. The removed element is
                // skipped without comparing it to the current add.
                if (elementsToRemove.remove(currentOriginal)) {
                    currentOriginal = nextNonNull(originalIterator);
                    continue;
                }
            }

            // On a tie (compare >= 0) the added element goes first, ahead of equal original
            // elements.
            if (comparator.compare(currentOriginal, currentAdded) < 0) {
                mergedList.add(currentOriginal);
                currentOriginal = nextNonNull(originalIterator);
            } else {
                mergedList.add(currentAdded);
                currentAdded = nextNonNull(addedIterator);
            }
        }

        // Adds are exhausted, so the remaining originals are copied, still applying removes.
        while (currentOriginal != null) {
            if (elementsToRemove.size() == 0 || !elementsToRemove.remove(currentOriginal)) {
                mergedList.add(currentOriginal);
            }
            currentOriginal = nextNonNull(originalIterator);
        }

        // Originals are exhausted; remaining adds already follow all copied elements in order.
        while (currentAdded != null) {
            mergedList.add(currentAdded);
            currentAdded = nextNonNull(addedIterator);
        }

        assert isSorted(mergedList, comparator) : "unsorted list after merge";
        assert (mergedList.size() <= (original.size() + elementsToAdd.size()) && mergedList.size() >= (original.size() + elementsToAdd.size() - removeCount))
                : "wrong size after merge, should be smaller than " + (original.size() + elementsToAdd.size()) + "and bigger than " + (original.size() + elementsToAdd.size() - removeCount) + ", but was " + mergedList.size();

        return mergedList;
    }

    /**
     * computes the positions in the original list for the sorted elements to apply, using binary search
     *
     * @param original  the original list
     * @param insertTuples sorted elements to apply, flagged true for adds and false for removes
     * @param positions  receives the position in the original list for each element
     * @param start1    beginning of original list
     * @param end1      end of original list
     * @param start2    beginning of inserts list
     * @param end2      end of inserts list
     */
    private static <T> void computePositions(List<T> original, List<Tuple<T, Boolean>> insertTuples, int[] positions, int start1, int end1, int start2, int end2, Comparator<T> comparator) {

        // Divide and conquer: place the middle entry first, then confine each half's search to the
        // part of original on its side. Example with original [10,20,30] and entries [5,25,40]: 25
        // lands at 2, then 5 is searched in [0,2] and lands at 0, and 40 is searched in [2,2] and
        // lands at 3.
        if (end2 >= start2) {
            // middle element of the current range of elements to apply
            int mid2 = start2 + (end2 - start2) / 2;

            // insertPos can equal original.size() when an entry sorts after everything, and
            // passing it on as end1 would read past the list.
            if (end1 >= original.size()) {
                end1 = original.size() - 1;
            }

            // The last argument is true for removes, so a remove finds the leftmost
            // comparator-equal position. An add stops at whichever equal element it meets first.
            int insertPos = findInsertionPoint(original, insertTuples.get(mid2).getElement1(), start1, end1, comparator, !insertTuples.get(mid2).getElement2());
            positions[mid2] = insertPos;

            // left half is searched up to insertPos, right half from insertPos on
            computePositions(original, insertTuples, positions, start1, insertPos, start2, mid2 - 1, comparator);
            // Both halves share insertPos: entries equal to the middle one can still resolve to
            // that same position.
            computePositions(original, insertTuples, positions, insertPos, end1, mid2 + 1, end2, comparator);
        }
    }

    /**
     * Binary search within original[start..end]. On a miss it returns start, the insertion point;
     * with reuseExisting it keeps moving left past equal elements and so returns the first of
     * them.
     */
    private static <T> int findInsertionPoint(List<T> original, T objToInsert, int start, int end, Comparator<T> comparator, boolean reuseExisting) {
        // search for position in merge where element should be inserted in original
        while (start <= end) {
            int mid = start + (end - start) / 2;
            int comparison = comparator.compare(original.get(mid), objToInsert);

            if (comparison < 0) {
                start = mid + 1;
            } else if (comparison > 0 || (reuseExisting && comparison == 0)) {
                end = mid - 1;
            } else {
                return mid;
            }
        }

        return start;
    }

	/**
	 * null doubles as the exhaustion signal for both merge loops, so a real null element must be
	 * rejected or it would end the merge early.
	 */
	private static <T> T nextNonNull(Iterator<T> iterator) {
	    if (iterator.hasNext()) {
            T next = iterator.next();
            if (next == null) {
                throw new IllegalStateException("merge is not applicable to lists with null elements");
            }
            return next;
        } else {
	        return null;
        }
	}

	/**
	 * Estimates the heap still obtainable: free memory in the current heap plus the part of the
	 * maximum not yet allocated.
	 */
	static long availableMemory() {
		final Runtime rt = Runtime.getRuntime();
		final long maxMemory = rt.maxMemory();            // maximum heap size
		final long totalMemory = rt.totalMemory();        // currently allocated heap size
		final long freeMemory = rt.freeMemory();

        // Runtime.maxMemory returns Long.MAX_VALUE when there is no limit, so adding the
        // unallocated part would be meaningless and only free memory counts.
        if (maxMemory <= totalMemory || maxMemory == Long.MAX_VALUE) {
            return freeMemory;
        } else {
            // Example with max 1000, total 600 and free 100: the result is 100 + (1000 - 600) =
            // 500.
            return freeMemory + (maxMemory - totalMemory);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static <T> boolean isSorted(List<? extends T> list, Comparator<? super T> cmp) {
        int size = list.size();
        if (size <= 1) return true;
        Iterator<? extends T> it = list.iterator();
        T list_first = it.next();
        while (it.hasNext()) {
            T list_next = it.next();
            if (cmp.compare(list_first, list_next) > 0)
                return false;
            list_first = list_next;
        }
        return true;
    }
}
