/*
 * Keeps a list whose public List operations go through a change manager tied to the current
 * Transaction, while the list itself holds only identity data and a backing list. Each public read
 * or write fetches Transaction.current(), gets the change manager through _ln_getChangeManager,
 * casts it to PersistentListChangeManager and passes this list and the transaction along. The
 * package-private element helpers work straight on the backing list, which may be null and is then
 * treated as empty until a write allocates it through the subclass's createList. Constructors
 * either register a new instance with the current transaction or take id and imdb name from a log
 * element.
 */
package ln.imdb.persistent.collections;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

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
 * Base class of the persistent list implementations.
 *
 * @param <E> the value type
 */
public abstract class AbstractPersistentList<E> extends AbstractList<E>
        implements PersistentList<E>, DefaultObjectGraphMember {

    @Transient
    private int lnId;
    @Transient
    private Name imdbName;
    @Transient
    private transient boolean knownByIMDB = false;
    @Transient
    private transient PersistentObject owner;

    @Nullable
    private List<E> elements = null;

    /**
     * Registers the new list with the current transaction, which returns its id, so a current
     * transaction must exist when a list is created this way.
     */
    AbstractPersistentList() {
        Transaction transaction = Transaction.current();
        this.lnId = transaction.newInstance(this);
        this.imdbName = transaction.getImdbName();
    }

    /**
     * Keeps the passed list as the backing list by reference; null leaves allocation to the first
     * write.
     */
    AbstractPersistentList(@Nullable List<E> elements) {
        this();
        this.elements = elements;
    }

    /**
     * Takes id and imdb name from the log element and does not register a new instance with the
     * current transaction.
     */
    AbstractPersistentList(LogConstructorElement logConstructorElement) {
        this.lnId = logConstructorElement.getLNID();
        this.imdbName = logConstructorElement.getImdbName();
    }

    /**
     * Snapshot constructor.
     *
     * @param snapshotConstructorElement the constructor element
     */
    protected AbstractPersistentList(InstanceConstructorElement snapshotConstructorElement) {
        // The element is not read, so the list gets a fresh id from the current transaction
        // exactly as a newly created list does.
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

    /**
     * The boolean argument is not used; the members are the elements as the change manager yields
     * them for txn.
     */
    @Override
    public final Iterator<?> _ln_getMemberIterator(Transaction txn, boolean b) {
        return ((PersistentListChangeManager) _ln_getChangeManager(txn)).iteratorInTransaction(this, txn);
    }

    @Override
    public String toString() {
        // Calls size(), so toString also needs a current transaction.
        return "PersistentList[" + lnId + "] with " + size() + " element(s)";
    }

    @Override
    public final int size() {
        Transaction txn = Transaction.current();
        // The size comes from the change manager for this transaction, not from elementCount() of
        // the backing list.
        return ((PersistentListChangeManager) _ln_getChangeManager(txn)).sizeInTransaction(this, txn);
    }

    /**
     * Returns the element at a given index
     *
     * @param index the index
     * @return the element at that index
     */
    @Override
    public final E get(int index) {
        Transaction txn = Transaction.current();
        return ((PersistentListChangeManager) _ln_getChangeManager(txn)).getInTransaction(this, index, txn);
    }

    /**
     * Sets the element at a given index
     *
     * @param index   the index
     * @param element the element
     * @return the previous element at that index
     */
    @Override
    public final E set(int index, E element) {
        Transaction txn = Transaction.current();
        return ((PersistentListChangeManager) _ln_getChangeManager(txn)).setInTransaction(this, index, element, txn);
    }

    /**
     * Adds a new element at a given index. Any element after that element are
     * 'shifted'
     *
     * @param index   the index
     * @param element the new element
     */
    @Override
    public final void add(int index, E element) {
        // AbstractList.add(E) calls this with index size(), so appends also go through
        // insertInTransaction.
        Transaction txn = Transaction.current();
        ((PersistentListChangeManager) _ln_getChangeManager(txn)).insertInTransaction(this, index, element, txn);
    }

    /**
     * Removes the element at a given index and returns it. Any element after that element are
     * 'shifted'
     *
     * @param index the index
     * @return the removed element
     */
    @Override
    public final E remove(int index) {
        Transaction txn = Transaction.current();
        return ((PersistentListChangeManager) _ln_getChangeManager(txn)).removeAtInTransaction(this, index, txn);
    }

    @Override
    @NotNull
    public Iterator<E> iterator() {
        Transaction txn = Transaction.current();
        return ((PersistentListChangeManager) _ln_getChangeManager(txn)).iteratorInTransaction(this, txn);
    }

    @Override
    public void clear() {
        Transaction txn = Transaction.current();
        ((PersistentListChangeManager) _ln_getChangeManager(txn)).clearList(this, txn);
    }


    /**
     * Returns the current state as a transient {@link java.util.List} for the member "list".
     *
     * @param name the member name
     * @return the current state
     */
    @Override
    public Object getMemberValue(String name) {
        // Only "list" is accepted; the copy drains iterator() into a list from createList sized by
        // size() and is requested from the transaction context under this list and the key
        // "transientPersistentList".
        if (name.equals("list")) {
            Transaction txn = Transaction.current();
            return txn.getOrCreateContext(this, "transientPersistentList",
                    () -> IteratorUtil.buildList(iterator(), createList(size())));
        }
        // Any other member name throws.
        throw new IllegalStateException("snh! No field for field name '" + name + "' found");
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        // Final and always throwing, so no subclass can produce a copy that shares lnId and the
        // backing list.
        throw new CloneNotSupportedException("Can't clone a persistent Object");
    }

    void initElements(int capacity) {
        // A capacity of 0 or less leaves the backing list null, so initElements(0) gives
        // elementCount() 0 without allocating.
        this.elements = capacity > 0 ? createList(capacity) : null;
    }

    /**
     * Factory for the backing list, used for lazy allocation with capacity 10 and for the
     * transient copy in getMemberValue.
     */
    abstract List<E> createList(int capacity);

    int elementCount() {
        return this.elements == null ? 0 : this.elements.size();
    }

    E elementAt(int i) {
        // A null backing list counts as empty, so every index is out of range and the message
        // reports size 0.
        if (this.elements == null) {
            throw new IndexOutOfBoundsException("index = " + i + ", size = 0");
        }
        return this.elements.get(i);
    }

    E setElement(int i, E element) {
        // On a null backing list this first allocates an empty list, whose set rejects any index
        // under the List contract.
        return ensureElements().set(i, element);
    }

    void addElement(int i, E element) {
        ensureElements().add(i, element);
    }

    void addAllElements(Collection<E> toAdd) {
        ensureElements().addAll(toAdd);
    }

    E removeElement(int i) {
        if (this.elements == null) {
            throw new IndexOutOfBoundsException("index = " + i + ", size = 0");
        }
        return this.elements.remove(i);
    }

    /**
     * Unlike elementIterator, this allocates the backing list when it is null, so writes through
     * the returned ListIterator land in the list held by the field.
     */
    ListIterator<E> elementListIterator() {
        return ensureElements().listIterator();
    }

    Iterator<E> elementIterator() {
        // Read-only case: returns an empty iterator without allocating a list.
        return this.elements == null ? Collections.emptyIterator() : this.elements.iterator();
    }

    void clearElements() {
        if (this.elements != null) {
            this.elements.clear();
        }
    }

    /**
     * Returns the backing list itself, possibly null, as a raw List for subclasses that cast it to
     * their own type.
     */
    @Nullable
    List getElements() {
        return elements;
    }

    @NotNull
    private List<E> ensureElements() {
        if (this.elements == null) {
            // Default capacity 10 when the first write needs a list.
            this.elements = createList(10);
        }
        return this.elements;
    }
}
