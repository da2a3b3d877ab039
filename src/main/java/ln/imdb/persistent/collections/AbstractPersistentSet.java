/*
 * Keeps a set whose public Set operations, such as add, remove, contains, size and iterator, are
 * resolved through the set change manager of the current Transaction, with the object holding only
 * identity data and a lazily allocated backing set. Public methods look up Transaction.current()
 * and pass this set and the transaction to that manager. The package-private element helpers read
 * and change the backing set directly, treating null as empty and allocating through the
 * subclass's getInitialSet only when an element is added. Constructors either register a new
 * instance with the current transaction or copy id and imdb name from a log element.
 */
package ln.imdb.persistent.collections;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import ln.base_data.text.Name;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.Transient;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class of the persistent set implementations.
 *
 * @param <E> the value type
 */
public abstract class AbstractPersistentSet<E>
        extends AbstractSet<E>
        implements PersistentSet<E>, DefaultObjectGraphMember {

    @Transient
    private int lnId;
    @Transient
    private Name imdbName;
    @Transient
    private transient boolean knownByIMDB = false;
    @Transient
    private transient PersistentObject owner;

    @Nullable
    private Set<E> elements;

    /**
     * Registers the new set with the current transaction to obtain its id, so a current
     * transaction is required here.
     */
    AbstractPersistentSet() {
        Transaction transaction = Transaction.current();
        this.lnId = transaction.newInstance(this);
        this.imdbName = transaction.getImdbName();
    }

    /**
     * Uses the given set by reference as backing set; null defers allocation to the first
     * addElement.
     */
    AbstractPersistentSet(@Nullable Set<E> elements) {
        this();
        this.elements = elements;
    }

    /**
     * Log constructor: id and imdb name come from the log element, and nothing is registered with
     * the current transaction.
     */
    AbstractPersistentSet(LogConstructorElement logConstructorElement) {
        this.lnId = logConstructorElement.getLNID();
        this.imdbName = logConstructorElement.getImdbName();
    }

    /**
     * Snapshot constructor.
     *
     * @param snapshotConstructorElement the constructor element
     */
    protected AbstractPersistentSet(InstanceConstructorElement snapshotConstructorElement) {
        // The element is not read; the set gets a fresh id from the current transaction like a new
        // set.
        this();
    }

    @Override
    public PersistentObject getOwner() {
        return owner;
    }

    @Override
    public void setOwner(PersistentObject owner) {
        this.owner = owner;
    }

    @Override
    public final int _ln_getLNID() {
        return lnId;
    }

    @Override
    public final void _ln_setLNID(int lnId) {
        this.lnId = lnId;
    }

    @Override
    public Name _ln_getImdbName() {
        return imdbName;
    }

    @Override
    public boolean _ln_isKnownByIMDB() {
        return knownByIMDB;
    }

    @Override
    public void _ln_setKnownByIMDB() {
        knownByIMDB = true;
    }

    @Override
    public final PersistentSetChangeManager _ln_getChangeManager(Transaction txn) {
        // Final, so every subclass uses the handler's set change manager, and callers here need no
        // cast; the handler is taken directly from txn.
        return txn.getChangeManagerHandler().getPersistentSetChangeManager();
    }

    @Override
    public final Iterator<?> _ln_getMemberIterator(Transaction txn, boolean b) {
        // The boolean argument is not used.
        return _ln_getChangeManager(txn).iteratorInTransaction(this, txn);
    }

    /**
     * Returns the current state as a transient {@link java.util.Set} for the member "set".
     *
     * @param name the member name
     * @return the current state
     */
    @Override
    public Object getMemberValue(String name) {
        if (name.equals("set")) {
            Transaction txn = Transaction.current();
            // Only "set" is accepted; the copy drains iterator() into getInitialSet(size()) and is
            // requested from the transaction context under this set and the key
            // "transientPersistentSet".
            return txn.getOrCreateContext(this, "transientPersistentSet", () -> IteratorUtil.buildSet(iterator(), getInitialSet(size())));
        }
        throw new IllegalStateException("snh! No field for field name '" + name + "'");
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Can't clone a persistent Object");
    }

    void initElements(int capacity) {
        // A capacity of 0 or less leaves the backing set null.
        this.elements = capacity > 0 ? getInitialSet(capacity) : null;
    }

    protected abstract Set<E> getInitialSet(int capacity);

    @NotNull
    protected abstract Set<Object> getInitialChangeSet();

    int elementCount() {
        return this.elements == null ? 0 : this.elements.size();
    }

    boolean addElement(E element) {
        return ensureElements().add(element);
    }

    boolean removeElement(Object element) {
        // A null backing set counts as empty, so the result is false and nothing is allocated.
        return this.elements != null && this.elements.remove(element);
    }

    boolean containsElement(Object element) {
        return this.elements != null && this.elements.contains(element);
    }

    Iterator<E> elementIterator() {
        return this.elements == null ? Collections.emptyIterator() : this.elements.iterator();
    }

    void clearElements() {
        if (this.elements != null) {
            this.elements.clear();
        }
    }

    @Override
    public String toString() {
        // Calls size(), so toString needs a current transaction.
        return "PersistentSet[" + lnId + "] with " + size() + " element(s)";
    }

    @Override
    public @NotNull Iterator<E> iterator() {
        Transaction txn = Transaction.current();
        return _ln_getChangeManager(txn).iteratorInTransaction(this, txn);
    }

    @Override
    public int size() {
        Transaction txn = Transaction.current();
        return _ln_getChangeManager(txn).sizeInTransaction(this, txn);
    }

    /**
     * Inherited bulk methods such as addAll call this add, so they also reach the change manager
     * one element at a time.
     */
    @Override
    public boolean add(E e) {
        Transaction txn = Transaction.current();
        return _ln_getChangeManager(txn).addElement(this, e, txn);
    }

    @Override
    public boolean contains(Object o) {
        Transaction txn = Transaction.current();
        return _ln_getChangeManager(txn).containsInTransaction(this, o, txn);
    }

    @Override
    public boolean remove(Object o) {
        Transaction txn = Transaction.current();
        return _ln_getChangeManager(txn).removeElement(this, o, txn);
    }

    @Override
    public void clear() {
        Transaction txn = Transaction.current();
        _ln_getChangeManager(txn).clearSet(this, txn);
    }

    @NotNull
    private Set<E> ensureElements() {
        if (this.elements == null) {
            // Default capacity 10 when the first element is added.
            this.elements = getInitialSet(10);
        }
        return this.elements;
    }
}
