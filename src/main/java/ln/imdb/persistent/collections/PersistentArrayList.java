/*
 * Implements the persistent list on an Eclipse Collections FastList backing list. Both addAll
 * overloads first report the element count to the array-list change manager, which can reserve
 * capacity, and then let the inherited addAll insert element by element through the transactional
 * add. reserveCapacity and trimCapacity size the backing list directly for that manager.
 */
package ln.imdb.persistent.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.jetbrains.annotations.NotNull;

/**
 * In-Memory Model Database persistent {@link List} implementation backed by a {@link FastList}.
 *
 * @param <E> the value type
 */
public final class PersistentArrayList<E>
        extends AbstractPersistentList<E>
        implements RandomAccess, DefaultObjectGraphMember {

    /**
     * Relies on the implicit no-arg super constructor, so the new list is registered with the
     * current transaction.
     */
    public PersistentArrayList() { 
    }

    public PersistentArrayList(Collection<E> collection) {
        // Copies the collection into a new FastList that becomes the backing list.
        super(new FastList<>(collection));
    }

    public PersistentArrayList(E[] elements) {
        // Arrays.asList only wraps the array; the copy happens in the collection constructor.
        this(Arrays.asList(elements));
    }

    public PersistentArrayList(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }

    /**
     * Snapshot constructor.
     *
     * @param snapshotConstructorElement the constructor element
     */
    public PersistentArrayList(InstanceConstructorElement snapshotConstructorElement) {
        super(snapshotConstructorElement);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        Transaction txn = Transaction.current();
        // The count is recorded before any insertion; super.addAll then inserts each element
        // through add(int, E), one transactional insert at a time.
        _ln_getChangeManager(txn).recordAddAll(this, txn, c.size());
        return super.addAll(index, c);
    }

    @Override
    public boolean addAll(@NotNull Collection<? extends E> c) {
        Transaction txn = Transaction.current();
        _ln_getChangeManager(txn).recordAddAll(this, txn, c.size());
        // The inherited addAll calls add(E), which AbstractList turns into add(size(), e).
        return super.addAll(c);
    }

    @Override
    public final PersistentArrayListChangeManager _ln_getChangeManager(Transaction txn) {
        // The manager is found through the transaction's IMDB handler.
        return txn.getIMDB().getChangeManagerHandler().getPersistentArrayListChangeManager();
    }

    @Override
    List<E> createList(int capacity) {
        return new FastList<>(capacity);
    }

    void reserveCapacity(int n) {
        // The cast holds because every backing list this class creates, through its constructors
        // or createList, is a FastList.
        FastList<E> toModify = (FastList<E>) getElements();
        if (toModify == null) {
            // With no backing list yet, allocates one of capacity n; n of 0 or less leaves it
            // null.
            initElements(n);
        } else {
            toModify.ensureCapacity(n);
        }
    }

    void trimCapacity() {
        FastList<E> toModify = (FastList<E>) getElements();
        if (toModify != null) {
            toModify.trimToSize();
        }
    }
}
