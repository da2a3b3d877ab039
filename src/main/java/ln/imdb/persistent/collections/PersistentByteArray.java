/*
 * Wraps one byte array as a persistent object that a transaction can read and replace. Reads go
 * through PersistentByteArrayChangeManager.resolveBytes and writes go through storeBytes; both
 * keep per-revision versions beside the data field and fall back to that field. Optional
 * compression runs through FileSupport.gZip on write and gUnzip on read. No flag records whether
 * the stored bytes were compressed, so callers must pass the same choice to setArray and getArray.
 * Normal constructors register the object with the current transaction, while the log constructor
 * takes its id and name from the element.
 */
package ln.imdb.persistent.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

import ln.base_data.text.Name;
import ln.base_io_old.util.filehandling.FileSupport;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.SingleReferencedPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.Transient;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.Nullable;

public class PersistentByteArray implements PersistentObject<PersistentByteArrayChangeManager>, SingleReferencedPersistentObject, DefaultObjectGraphMember {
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
		// Iterates the stored bytes as boxed Byte values; uncompress is false, so compressed
		// arrays are walked in compressed form, and a null array yields an empty iteration.
		byte[] array = getArray(false);
		if (array == null)
			array = new byte[0];
		// Captured in an effectively final local for the anonymous iterator; replacing the array
		// later through setArray does not change what this iterator returns.
		byte[] finalArray = array;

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
	
	public PersistentByteArray() {
		this(null, false);
	}
	
	/**
	 * A null array stays null whatever compress says, and the value goes straight into data rather
	 * than through the change manager, right after newInstance registers the object.
	 */
	public PersistentByteArray(@Nullable byte[] array, boolean compress) {
		lnid = Transaction.current().newInstance(this);
		imdbName = Transaction.current().getImdbName();
		if (compress && array != null)
			data = FileSupport.gZip(array);
		else
			data = array;
	}

	// --------- Fields ---------
	private byte[] data;

	// -------- Accessors -------
	@Override
	public PersistentByteArrayChangeManager _ln_getChangeManager(Transaction txn) {
		return txn.getChangeManagerHandler().getPersistentByteArrayChangeManager();
	}

	@Nullable
	public byte[] getArray(boolean uncompress) {
		Transaction txn = Transaction.current();
		// Returns the version visible along the current transaction's revision chain, falling back
		// to data.
		byte[] result = _ln_getChangeManager(txn).resolveBytes(this, txn);
		if (uncompress && result != null) {
			result = FileSupport.gUnzip(result);
		}
		return result;
	}

	public void setArray(@Nullable byte[] value, boolean compress) {
		Transaction txn = Transaction.current();
		byte[] storedValue;
		if (compress && value != null)
			storedValue = FileSupport.gZip(value);
		else
			storedValue = value;
		_ln_getChangeManager(txn).storeBytes(this, storedValue, txn);
	}
	
	@Override
	public Object getMemberValue(String fieldName) {
		// Only the name "array" is known, and its value is the stored form, never decompressed.
		if (fieldName.equals(arrayFieldName)) {
			return getArray(false);
		} else {
			throw new IllegalStateException("snh! No field for field name '" + fieldName + "'");
		}
	}

	// -------- Internal --------
	byte[] getData() {
		return data;
	}

	void setData(byte[] data) {
		this.data = data;
	}
	
	// -- Constructors for snapshot
	
	public PersistentByteArray(/*Snapshot Constructor Parameter*/LogConstructorElement e) {
		this.lnid = e.getLNID();
		this.imdbName = e.getImdbName();
	}

	public PersistentByteArray(/*Snapshot Constructor Parameter*/InstanceConstructorElement e) {
		this.lnid = Transaction.current().newInstance(this);
		this.imdbName = Transaction.current().getImdbName();
	}
	
}
