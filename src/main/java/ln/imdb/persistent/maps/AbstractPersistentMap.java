/*
 * Base for persistent Map implementations that route every read and write through the
 * PersistentMapChangeManager of the current Transaction, so each transaction sees the view for its
 * own revision. Committed contents live in a lazily created backing map whose concrete type
 * subclasses pick through getInitialMap. The package-private backing methods let the change
 * manager and log replay reach that map directly, treating a null backing map as empty. The id and
 * imdb name come from the current transaction on normal construction, or from the log element when
 * replayed.
 */
package ln.imdb.persistent.maps;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.Name;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.Transient;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractPersistentMap<K,V> extends AbstractMap<K,V> implements PersistentMap<K,V>, DefaultObjectGraphMember {
	/**
	 * Assigned by Transaction.newInstance on normal construction, or read from the log element;
	 * toString prints it too.
	 */
	@Transient private int lnid;
	@Transient private Name imdbName;
	/**
	 * Starts false and can only flip to true through _ln_setKnownByIMDB; nothing resets it.
	 */
	@Transient private transient boolean knownByImdb = false;
	@Transient private transient PersistentObject owner;

	/**
	 * Null means empty; only backingPut and backingEntrySet create it on demand, and
	 * initBackingMap can replace it.
	 */
	@Nullable private Map<K,V> backingMap;

	/**
	 * Needs a current transaction, which registers this map as a new instance and supplies its id
	 * and imdb name.
	 */
	AbstractPersistentMap(){
		Transaction txn = Transaction.current();
		lnid = txn.newInstance(this);
		imdbName = txn.getImdbName();
	}

	AbstractPersistentMap(@Nullable Map<K,V> backingMap){
		this();
		this.backingMap = backingMap;
	}

	/** Used by the log deserializer. */
	AbstractPersistentMap(LogConstructorElement pc){
		// Takes id and name from the log without registering with a transaction, and leaves the
		// backing map null until the change manager's apply fills it.
		lnid = pc.getLNID();
		imdbName = pc.getImdbName();
	}

	/** Used by the snapshot deserializer. */
	AbstractPersistentMap(InstanceConstructorElement pc){
		// Runs the normal constructor, so a current transaction is needed and a fresh id is
		// assigned here.
		this();
	}

	@Override public PersistentObject getOwner(){
		return owner;
	}

	@Override public void setOwner(PersistentObject owner){
		this.owner = owner;
	}

	@Override public final int _ln_getLNID(){
		return lnid;
	}

	@Override public final void _ln_setLNID(int lnid){
		this.lnid = lnid;
	}

	@Override public Name _ln_getImdbName(){
		return imdbName;
	}

	@Override public boolean _ln_isKnownByIMDB(){
		return knownByImdb;
	}

	@Override public void _ln_setKnownByIMDB(){
		knownByImdb = true;
	}

	@Override public final PersistentMapChangeManager _ln_getChangeManager(Transaction txn){
		return txn.getChangeManagerHandler().getPersistentMapChangeManager();
	}

	@Override public final Iterator<?> _ln_getMemberIterator(Transaction txn, boolean skipTransientProperties){
		// Yields keys and values alternately from the transaction's view: for {a=1, b=2} it
		// returns a, 1, b, 2, with current holding the entry whose value is still owed.
		return new Iterator<Object>(){
			private final Iterator<Entry<K,V>> entries = _ln_getChangeManager(txn).entrySetFor(AbstractPersistentMap.this, txn).iterator();
			private Entry<K,V> current;

			@Override public boolean hasNext(){
				return entries.hasNext() || current != null;
			}

			@Override public Object next(){
				if (current == null){
					current = entries.next();
					return current.getKey();
				} else {
					Object ret = current.getValue();
					current = null;
					return ret;
				}
			}
		};
	}

	@Override public Object getMemberValue(String name){
		if (name.equals("map")){
			// Only the member name map is supported; its value is a copy of this map's current
			// view, made by getInitialMap(Map) when the transaction context holds none under
			// transientPersistentMap.
			return Transaction.current().getOrCreateContext(this, "transientPersistentMap", () -> getInitialMap(this));
		} else {
			throw new IllegalStateException("snh! No field for field name '" + name + "' found");
		}
	}

	/** Returns a persistent view of the contents of this map for the current transaction. */
	@Override @NotNull public final Set<Map.Entry<K, V>> entrySet(){
		Transaction txn = Transaction.current();
		return _ln_getChangeManager(txn).entrySetFor(this, txn);
	}

	/** Updates the value associated with a key in the current transaction. */
	@Override public final V put(K key, V value){
		Transaction txn = Transaction.current();
		return _ln_getChangeManager(txn).putValue(this, key, value, txn);
	}

	/** Returns true if the given key is present in the map for the current transaction. */
	@SuppressWarnings("unchecked")
	@Override public final boolean containsKey(Object key){
		Transaction txn = Transaction.current();
		return _ln_getChangeManager(txn).containsKeyFor(this, (K)key, txn);
	}

	@SuppressWarnings("CallToSuperBadInTypeContext")
	@Override public String toString(){
		// size() comes from AbstractMap through entrySet(), so this also needs a current
		// transaction.
		return "PersistentMap[" + lnid + "] with " + size() + " element(s)";
	}

	@SuppressWarnings("unchecked")
	@Override public final V get(Object key) {
		Transaction txn = Transaction.current();
		return _ln_getChangeManager(txn).getValueFor(this, (K)key, txn);
	}

	@SuppressWarnings("unchecked")
	@Override public final V remove(Object key){
		Transaction txn = Transaction.current();
		return _ln_getChangeManager(txn).removeValue(this, (K)key, txn);
	}

	@Override public final void clear(){
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).clearMap(this, txn);
	}

	@Override protected final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("Can't clone a persistent Object");
	}

	protected abstract Map<K,V> getInitialMap(int size);

	protected abstract Map<K,V> getInitialMap(Map<K,V> map);

	/**
	 * Defaults to the same map type as getInitialMap(int); PersistentWeakHashMap returns a
	 * UnifiedMap instead.
	 */
	protected Map<K,V> getInitialChangeMap(int size){
		return getInitialMap(size);
	}

	// backing map implementation

	void initBackingMap(int size){
		// Replaces any existing backing map; a size of 0 sets it to null, which the other backing
		// methods treat as empty.
		backingMap = (size > 0 ? getInitialMap(size) : null);
	}

	int backingSize(){
		return backingMap == null ? 0 : backingMap.size();
	}

	V backingGet(K key){
		return backingMap == null ? null : backingMap.get(key);
	}

	V backingPut(K key, V value){
		return ensureBackingMap().put(key, value);
	}

	boolean backingContainsKey(K key){
		return backingMap != null && backingMap.containsKey(key);
	}

	V backingRemove(K key){
		return backingMap == null ? null : backingMap.remove(key);
	}

	Set<Entry<K,V>> backingEntrySet(){
		return ensureBackingMap().entrySet();
	}

	void backingClear(){
		if (backingMap != null){
			backingMap.clear();
		}
	}

	@NotNull private Map<K,V> ensureBackingMap(){
		// Created with capacity hint 10 on the first write or entry-set request.
		if (backingMap == null) backingMap = getInitialMap(10);
		return backingMap;
	}

}
