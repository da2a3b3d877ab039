/*
 * Answers multi-key lookups by binary search on the sorted list of committed elements, then hands
 * the committed iterator to the current transaction's change manager, which overlays that
 * transaction's adds and removes. Commits replace the list with a merged copy. Log replay during
 * loading only counts adds and removes per element, and finishLoading applies those counts and
 * sorts once.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.Transient;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;

/**
 * Multi-key index that keeps its committed elements in a list sorted by the key fields.
 * Uncommitted adds and removes stay in the change manager, one change set per revision, and
 * readers see them on top of the list.
 */
public abstract class AbstractListBasedMultiKeyIndex<E> extends AbstractMultiKeyIndex<E> {

    /**
     * Committed elements, sorted by the comparator. A commit builds a new list and replaces this
     * one, so iterators on the old list stay valid. While loading, the list may still have empty
     * slots and is sorted once loading has finished.
     */
    private volatile FastList<E> contents = new FastList<>();

    /**
     * Adds minus removes per element replayed from the log while loading; null outside loading.
     */
    @Transient
    private transient ObjectIntHashMap<E> loadedChanges;

    protected AbstractListBasedMultiKeyIndex(Class<E> persistentClass, String... fieldNames) {
        super(persistentClass, fieldNames);
    }

    protected AbstractListBasedMultiKeyIndex(LogConstructorElement element) {
        super(element);
    }

    protected AbstractListBasedMultiKeyIndex(InstanceConstructorElement unused) {
        super(unused);
    }

    /**
     * Throws IllegalArgumentException if getElements may not be asked with this many values.
     */
    protected abstract void checkIsValidRequest(Object[] values);

    /**
     * Returns the stored instance when the element's removal in this revision is cancelled,
     * otherwise the element itself.
     */
    @Override
    public E getOrAdd(E element) {
        Transaction txn = Transaction.current();
        return changes(txn).takeElement(this, element, txn);
    }

    @Override
    public void remove(E element) {
        Transaction txn = Transaction.current();
        changes(txn).removeElement(this, element, txn);
    }

    /**
     * Elements whose first values.length key fields equal values.
     */
    @Override
    public Iterator<E> getElements(Object... values) {
        // Validation runs before the lookup, so a bad value count fails even on an empty index.
        checkIsValidRequest(values);
        Transaction txn = Transaction.current();
        List<Object> key = getComparator().wrapValues(values);
        // contents is read once, so the search position and the iterator refer to the same list
        // even if a commit swaps in a new one meanwhile.
        FastList<E> list = contents;
        int pos = IndexUtils.indexOfFirstMulti(list, key, getComparator());
        // A negative position means no committed element starts with the key; the change manager
        // may still add some from the transaction.
        Iterator<E> committed = pos < 0 ? IteratorUtil.getEmptyIterator() : new IndexUtils.MultiKeyIterator<>(list.listIterator(pos), key, getComparator());
        return changes(txn).iterateWithList(this, committed, key, txn);
    }

    @Override
    protected Iterator<E> doGetAllElements(Transaction tx) {
        return changes(tx).iterate(this, contents.iterator(), tx);
    }

    @Override
    protected int doSize(Transaction tx) {
        // The size comes wholly from the change manager; getBaseSize below gives only the
        // committed list's size.
        return changes(tx).getSizeForTransaction(this, tx);
    }

    int getBaseSize() {
        return contents.size();
    }

    /**
     * Takes the loaded list itself: slots still empty are filled later in this same list.
     */
    void setContents(List<E> list) {
        // The cast fails with ClassCastException if the loader passes any other List type.
        contents = (FastList<E>) list;
    }

    /**
     * Merges one revision's changes. With sorted true (commit) the adds go to their sorted
     * positions in a new list; removed is cleared. With false (log replay while loading) they are
     * kept until finishLoading.
     */
    void mergeChanges(Iterator<E> added, int addedCount, Set<E> removed, boolean sorted) {
        if (sorted) {
            FastList<E> toAdd = new FastList<>(addedCount);
            added.forEachRemaining(toAdd::add);
            contents = IndexUtils.logarithmicUpdate(contents, toAdd, removed, getComparator());
        } else {
            if (loadedChanges == null) {
                loadedChanges = new ObjectIntHashMap<>();
            }
            // Counts are net per element: an element added in one replayed revision and removed in
            // a later one ends at 0.
            added.forEachRemaining(element -> loadedChanges.addToValue(element, 1));
            for (E element : removed) {
                loadedChanges.addToValue(element, -1);
            }
        }
    }

    /**
     * Same as mergeChanges; the log replay calls it by this name.
     */
    void applyChanges(Iterator<E> added, int addedCount, Set<E> removed, boolean sorted) {
        mergeChanges(added, addedCount, removed, sorted);
    }

    /**
     * Applies the changes replayed while loading and sorts the list; all slots are filled now.
     */
    void finishLoading() {
        FastList<E> list = contents;
        ObjectIntHashMap<E> changes = loadedChanges;
        loadedChanges = null;
        if (changes != null) {
            // Example: list [a, b] with counts {b: -1, c: +1} keeps a, skips b and raises its
            // count to 0, then appends c once; a count of 0 or less appends nothing.
            FastList<E> result = new FastList<>(list.size());
            for (E element : list) {
                if (changes.get(element) < 0) {
                    // Each skipped copy uses up one removal, so with two copies of an element and
                    // a count of -1 only the first copy is dropped.
                    changes.addToValue(element, 1);
                } else {
                    result.add(element);
                }
            }
            changes.forEachKeyValue((element, count) -> {
                for (int i = 0; i < count; i++) {
                    result.add(element);
                }
            });
            list = result;
        }
        // Sorting after the merge puts appended elements in place; it also runs without replayed
        // changes, for lists filled in load order.
        list.sort(getComparator());
        contents = list;
    }

    @SuppressWarnings("unchecked")
    private ListIndexChanges<E> changes(Transaction txn) {
        return (ListIndexChanges<E>) (Object) _ln_getChangeManager(txn);
    }
}
