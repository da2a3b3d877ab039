/*
 * Wraps one long array as a persistent object. getArray asks
 * PersistentLongArrayChangeManager.resolveLongs for the version visible to the current
 * transaction, and setArray hands the new array to storeLongs, so reads and writes after
 * construction go through the change manager. The data field holds the base value and, outside the
 * constructors, changes only through setData, which the change manager calls. Normal constructors
 * register the object with the current transaction, while the log constructor restores id and name
 * from the element and leaves data for apply to fill.
 */
package ln.imdb.persistent.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

import ln.base_data.text.Name;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.SingleReferencedPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.Transient;
import ln.imdb.txn.Transaction;

public class PersistentLongArray implements PersistentObject<PersistentLongArrayChangeManager>, SingleReferencedPersistentObject, DefaultObjectGraphMember {
	private static final String arrayFieldName = "array";
	@Transient
	private transient PersistentObject owner;

	@Override
	public PersistentObject getOwner() {
		return owner;
	}

	@Override
	public void setOwner(PersistentObject owner) {
		this.owner = owner;
	}

	@Override
	public Iterator<?> _ln_getMemberIterator(Transaction txn, boolean fromSnapshot) {
		// Yields each element, boxed as Long, from the array seen at call time; null gives an
		// empty iteration.
		long[] array = getArray();
		if (array == null)
			array = new long[0];
		long[] finalArray = array;

		return new Iterator() {
			int index = 0;
			public boolean hasNext() {
				return index < finalArray.length;
			}
			public Object next() {
				if (!hasNext())
					throw new NoSuchElementException();
				return finalArray[index++];
			}
			public void remove() {
				throw new UnsupportedOperationException("no remove");
			}
		};
	}
	
	@Transient
	private int lnid;
	@Transient
	private Name imdbName;
	@Transient
	private transient boolean knownByIMDB = false;
	
	@Override
	public int _ln_getLNID() {
		return lnid;
	}

	@Override
	public final void _ln_setLNID(int lnid) {
		this.lnid = lnid;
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
		this.knownByIMDB = true;
	}
	
	/**
	 * Starts with no array, so getArray returns null until setArray is called.
	 */
	public PersistentLongArray() {
		lnid = Transaction.current().newInstance(this);
		imdbName = Transaction.current().getImdbName();
		this.data = null;
	}

	// --------- Fields ---------
	private long[] data;

	// -------- Accessors -------
	@Override
	public PersistentLongArrayChangeManager _ln_getChangeManager(Transaction txn) {
		return txn.getChangeManagerHandler().getPersistentLongArrayChangeManager();
	}

	public long[] getArray() {
		Transaction txn = Transaction.current();
		return _ln_getChangeManager(txn).resolveLongs(this, txn);
	}

	public void setArray(long[] value) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).storeLongs(this, value, txn);
	}
	
	@Override
	public Object getMemberValue(String fieldName) {
		// Only "array" names a member; any other name raises IllegalStateException.
		if (fieldName.equals(arrayFieldName)) {
			return getArray();
		} else {
			throw new IllegalStateException("snh! No field for field name '" + fieldName + "'");
		}
	}

	// -------- Internal --------
	long[] getData() {
		return data;
	}

	void setData(long[] data) {
		this.data = data;
	}
	
	// -- Constructors for snapshot
	
	public PersistentLongArray(/*Snapshot Constructor Parameter*/LogConstructorElement e) {
		// Does not call newInstance: the id comes from the log element, and data stays null until
		// the change manager's apply sets it.
		this.lnid = e.getLNID();
		this.imdbName = e.getImdbName();
	}

	public PersistentLongArray(/*Snapshot Constructor Parameter*/InstanceConstructorElement e) {
		this.lnid = Transaction.current().newInstance(this);
		this.imdbName = Transaction.current().getImdbName();
	}
	
}
