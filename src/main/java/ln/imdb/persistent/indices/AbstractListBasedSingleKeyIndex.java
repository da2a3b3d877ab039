/*
 * Answers single-key lookups by binary search on the sorted list of committed elements and passes
 * the committed iterator to the current transaction's change tracker, which filters it and mixes
 * in that transaction's own adds and removes. A commit swaps in a merged copy of the list. Log
 * replay during loading only tallies net adds and removes per element, and onLoadingFinished
 * applies the tallies and sorts once.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.Transient;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;

/**
 * Single-key index that keeps its committed elements in a list sorted by the key field.
 * Uncommitted adds and removes stay in the change tracker, one change set per revision, and
 * readers see them on top of the list.
 */
public abstract class AbstractListBasedSingleKeyIndex<K, V> extends AbstractSingleKeyIndex<K, V> {

    /**
     * Committed elements, sorted by the comparator. A commit builds a new list and replaces this
     * one, so iterators on the old list stay valid. While loading, the list may still have empty
     * slots and is sorted once loading has finished.
     */
    private volatile FastList<V> elements = new FastList<>();

    /**
     * Adds minus removes per element replayed from the log while loading; null outside loading.
     */
    @Transient
    private transient ObjectIntHashMap<V> loadedChanges;

    protected AbstractListBasedSingleKeyIndex(Class<V> elementClass, String fieldName) {
        super(elementClass, fieldName);
    }

    protected AbstractListBasedSingleKeyIndex(LogConstructorElement element) {
        super(element);
    }

    protected AbstractListBasedSingleKeyIndex(InstanceConstructorElement unused) {
        super(unused);
    }

    /**
     * The element is recorded under the current transaction's revision and returned.
     */
    @Override
    public V getOrAdd(V element) {
        Transaction txn = Transaction.current();
        // Unlike the multi-key index, the given element is returned unchanged and no stored
        // instance is looked up.
        tracker(txn).addEntry(this, element, txn);
        return element;
    }

    @Override
    public void remove(V element) {
        Transaction txn = Transaction.current();
        tracker(txn).removeEntry(this, element, txn);
    }

    @Override
    public Iterator<V> getElements(K key) {
        Transaction txn = Transaction.current();
        // elements is read once, so the position found and the iterator walk the same list even if
        // a commit replaces it meanwhile.
        FastList<V> list = elements;
        int pos = IndexUtils.indexOfFirstSingle(list, key, getComparator());
        // A negative position is taken as no committed match; the tracker can still add the
        // transaction's own elements with this key.
        Iterator<V> committed = pos < 0 ? IteratorUtil.getEmptyIterator() : new IndexUtils.SingleKeyIterator<>(list.listIterator(pos), key, getComparator());
        return tracker(txn).filterIteratorByKey(this, committed, key, txn);
    }

    @Override
    protected Iterator<V> doGetAllElements(Transaction txn) {
        return tracker(txn).applyChanges(this, elements.iterator(), txn);
    }

    @Override
    protected int doSize(Transaction txn) {
        return tracker(txn).countAtRevision(this, txn);
    }

    /**
     * Committed elements from the first one with a key not below from, for as long as filter
     * accepts them.
     */
    Iterator<V> filteredIterator(K from, Predicate<V> filter) {
        FastList<V> list = elements;
        int pos = IndexUtils.indexOfFirstSingle(list, from, getComparator());
        // Here a negative result is decoded as an insertion point: pos -3 starts the walk at index
        // 2. Tracker changes are not overlaid, so only committed elements are seen.
        return new IndexUtils.PredicateIterator<>(list.listIterator(pos < 0 ? -(pos + 1) : pos), filter);
    }

    int elementCount() {
        return elements.size();
    }

    /**
     * Takes the loaded list itself: slots still empty are filled later in this same list.
     */
    void setElements(FastList<V> list) {
        elements = list;
    }

    /**
     * Merges one revision's changes. With sorted true (commit) the adds go to their sorted
     * positions in a new list; removed is cleared. With false (log replay while loading) they are
     * kept until onLoadingFinished.
     */
    void applyChanges(Iterator<V> added, int addedCount, Set<V> removed, boolean sorted) {
        if (sorted) {
            FastList<V> toAdd = new FastList<>(addedCount);
            added.forEachRemaining(toAdd::add);
            elements = IndexUtils.logarithmicUpdate(elements, toAdd, removed, getComparator());
        } else {
            if (loadedChanges == null) {
                loadedChanges = new ObjectIntHashMap<>();
            }
            // Replayed changes are tallied rather than applied, so the list's order need not be
            // kept during loading and one sort in onLoadingFinished suffices.
            added.forEachRemaining(value -> loadedChanges.addToValue(value, 1));
            for (V value : removed) {
                loadedChanges.addToValue(value, -1);
            }
        }
    }

    /**
     * Same as applyChanges; the log replay calls it by this name.
     */
    void mergeChanges(Iterator<V> added, int addedCount, Set<V> removed, boolean sorted) {
        applyChanges(added, addedCount, removed, sorted);
    }

    /**
     * Applies the changes replayed while loading and sorts the list; all slots are filled now.
     */
    void onLoadingFinished() {
        FastList<V> list = elements;
        ObjectIntHashMap<V> changes = loadedChanges;
        // The field is cleared before merging, so a later call to onLoadingFinished only sorts.
        loadedChanges = null;
        if (changes != null) {
            FastList<V> result = new FastList<>(list.size());
            for (V value : list) {
                // Example: list [x, y, y] with tallies {y: -1, z: 2} keeps x, drops the first y
                // and lifts its tally to 0, keeps the second y, then appends z twice, giving [x,
                // y, z, z] before sorting.
                if (changes.get(value) < 0) {
                    changes.addToValue(value, 1);
                } else {
                    result.add(value);
                }
            }
            // Elements with a tally of 0 or below add nothing here.
            changes.forEachKeyValue((value, count) -> {
                for (int i = 0; i < count; i++) {
                    result.add(value);
                }
            });
            list = result;
        }
        // List.sort is stable, so elements with equal keys keep their current relative order.
        list.sort(getComparator());
        elements = list;
    }

    @SuppressWarnings("unchecked")
    private AbstractSingleKeyIndexChangeTracker<K, V> tracker(Transaction txn) {
        return (AbstractSingleKeyIndexChangeTracker<K, V>) (Object) _ln_getChangeManager(txn);
    }
}
