/*
 * Base class for persistent objects: each instance takes its LNID and IMDB name from the current
 * transaction, or from a log element when rebuilt, and exposes its fields by index. The
 * index-based accessors here throw unless a subclass overrides them. _ln_getFieldIndex builds a
 * name-to-index map once per class and caches it statically. The member iterator and
 * getMemberValue read values through the transaction's change manager, not from the fields
 * directly.
 */
package ln.imdb.persistent;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import ln.base_data.text.Name;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.Transient;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.api.map.primitive.MutableObjectIntMap;
import org.eclipse.collections.impl.map.mutable.ConcurrentHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;

@SuppressWarnings("UnusedDeclaration")
public abstract class DefaultPersistentObject implements PersistentObject, DefaultObjectGraphMember {

	/**
	 * Shared by all instances and threads: holds one name-to-index map per concrete class, filled
	 * on the first lookup for that class.
	 */
	private static Map<Class, MutableObjectIntMap<String>> fieldIndexCache = new ConcurrentHashMap<>();

	@Transient
	private int lnid;

	@Transient
	private Name imdbName;

	/**
	 * Starts false for every instance, and only _ln_setKnownByIMDB sets it; the Java transient
	 * keyword also keeps it out of Java serialization.
	 */
	@Transient
	private transient boolean knownByIMDB = false;

	/**
	 * Registers the new instance with the current transaction, which returns its LNID; the IMDB
	 * name comes from the same transaction.
	 */
	protected DefaultPersistentObject() {
		lnid = Transaction.current().newInstance(this);
		imdbName = Transaction.current().getImdbName();
	}

	/**
	 * Restores identity from a log element: the LNID and IMDB name are copied from it, and the
	 * transaction is not asked for a new LNID.
	 */
	protected DefaultPersistentObject(LogConstructorElement constructorElement) {
		lnid = constructorElement.getLNID();

		imdbName = constructorElement.getImdbName();
	}

	/**
	 * Gets its LNID and IMDB name from the current transaction, in the same way as the no-argument
	 * constructor.
	 */
	protected DefaultPersistentObject(InstanceConstructorElement constructorElement) {
		lnid = Transaction.current().newInstance(this);

		imdbName = Transaction.current().getImdbName();
	}

	@Override
	public Name _ln_getImdbName() {
		return imdbName;
	}

	@Override
	public final DefaultPersistentObjectChangeManager _ln_getChangeManager(Transaction txn) {
		return txn.getChangeManagerHandler().getDefaultPersistentObjectChangeManager();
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
	public final int _ln_getLNID() {
		return lnid;
	}

	@Override
	public final void _ln_setLNID(int lnid) {
		this.lnid = lnid;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + '[' + lnid + ']';
	}

	/**
	 * Returns zero here, so a class that does not override it has no indexed fields and its member
	 * iterator yields nothing.
	 */
	public int _ln_getFieldCount() {
		return 0;
	}

	public Object _ln_getFieldValue(int index) {
		throw new IllegalStateException("overwritten by Enhancer");
	}

	public void _ln_setFieldValue(int index, Object value) {
		throw new IllegalStateException("overwritten by Enhancer");
	}

	public String _ln_getFieldName(int index) {
		throw new IllegalStateException("overwritten by Enhancer");
	}

	public boolean _ln_isSwappedField(int index) {
		throw new IllegalStateException("overwritten by Enhancer");
	}

	/**
	 * Builds the map from the overridable field count and names. If a name occurs twice, for
	 * example a subclass field shadowing a superclass field, the build throws. An unknown name
	 * yields -1 from getIfAbsent and ends in an exception.
	 */
	public final int _ln_getFieldIndex(String fieldName) {
		int index = fieldIndexCache.computeIfAbsent(this.getClass(), k -> {
			MutableObjectIntMap<String> map = new ObjectIntHashMap<>();

			for (int i = 0; i < _ln_getFieldCount(); i ++) {
				if (map.containsKey(_ln_getFieldName(i))) {
					throw new IllegalStateException(
							"Ambiguous field name definition! Subclasses contains member of same name as super class, can't access by field name!"
					);
				}

				map.put(_ln_getFieldName(i), i);
			}

			return map;
		}).getIfAbsent(fieldName, -1);

		if (index >= 0) {
			return index;
		}

		throw new IllegalStateException("Can't find field with name '" + fieldName + "' in persistent " + this.getClass());
	}

	@Override
	public final Iterator<Object> _ln_getMemberIterator(final Transaction currentTxn, final boolean includeSwappedData) {
		// Yields field values lazily in index order. hasNext fetches one value into pending, and
		// next hands it back, so calling hasNext repeatedly does not skip any fields.
		return new Iterator<Object>() {
			private final ValueHolder holder = new ValueHolder();
			private int index = 0;
			private ValueHolder pending = null;

			@Override
			public boolean hasNext() {
				if (pending != null) return true;
				// Swapped fields are passed over unless includeSwappedData is set. For fields 0 to
				// 3 with field 1 swapped, the values of fields 0, 2 and 3 are returned.
				if (!includeSwappedData) {
					while (index < DefaultPersistentObject.this._ln_getFieldCount() && DefaultPersistentObject.this
							._ln_isSwappedField(index)) {
						index ++;
					}
				}

				if (index < DefaultPersistentObject.this._ln_getFieldCount()) {
					// The single holder is reused for every value; next clears pending before
					// returning, so the holder is filled again only on the following hasNext.
					holder.value =
							DefaultPersistentObject.this._ln_getChangeManager(currentTxn)
													.getFieldValue(DefaultPersistentObject.this, index, currentTxn);
					pending = holder;
					index ++;
					return true;
				}

				return false;
			}

			@Override
			public Object next() {
				if (!hasNext()) throw new NoSuchElementException();

				ValueHolder next = pending;
				pending = null;
				return next.value;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Can't remove members of a DefaultPersistentObject.");
			}
		};
	}

	@Override
	public Object getMemberValue(String member) {
		Transaction tx = Transaction.current();
		final int index = this._ln_getFieldIndex(member);
		return this._ln_getChangeManager(tx).getFieldValue(this, index, tx);
	}

	public boolean pendingReferencesAllowed() {
		return true;
	}

	/**
	 * Final and always throws, so no subclass can make a persistent object clonable.
	 */
	@Override
	protected final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("Can't clone a persistent object");
	}

	/**
	 * Mutable box that the member iterator refills for each value it fetches.
	 */
	private static final class ValueHolder {

		private Object value;

	}
}
