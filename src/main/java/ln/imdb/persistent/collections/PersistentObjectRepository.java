/*
 * Keeps a pool that maps persistent objects to weak references of themselves, so callers can reuse
 * an instance already pooled instead of a new one. Reads go through the change manager via
 * getPoolValue with the current transaction. The single persistent field, pool, is exposed to the
 * persistence layer as index 0 through the _ln_ field accessors.
 */
package ln.imdb.persistent.collections;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.PersistentWeakReference;
import ln.imdb.persistent.maps.PersistentWeakHashMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

@Persistent
public class PersistentObjectRepository extends DefaultPersistentObject implements DefaultObjectGraphMember {
	
	private PersistentWeakHashMap pool;
    private static int mapFieldIndex = 0;
    private static int swapFieldIndex = 1;
    
    public PersistentObjectRepository() {
    	super();
    	Transaction txn = Transaction.current();
		pool = new PersistentWeakHashMap();
	}
	
    /**
     * If the pool has an entry for toPut whose referent is still reachable, that earlier instance
     * is returned; otherwise toPut is stored under itself and returned. Example: putIfAbsent(a)
     * returns a, and a later call with b that the map finds under a's entry returns a while a is
     * alive.
     */
    @NotNull
	public PersistentObject putIfAbsent(PersistentObject toPut) {
		Transaction txn = Transaction.current();
		{
			PersistentWeakReference ref = (PersistentWeakReference) ((PersistentWeakHashMap) getPoolValue(mapFieldIndex, txn)).get(toPut);
			if (ref != null) {
				PersistentObject value = (PersistentObject) ref.get();
				if (value != null) {
					return value;
				}
			}
		}
		((PersistentWeakHashMap) getPoolValue(mapFieldIndex, txn)).put(toPut, new PersistentWeakReference(toPut));
		return toPut;
	}

	
	
	public boolean contains(PersistentObject po) {
		Transaction txn = Transaction.current();
		// Checks only for a key, not whether its weak reference still holds a value.
		return ((PersistentWeakHashMap) getPoolValue(mapFieldIndex, txn)).containsKey(po);
	}

	public int size() {
		Transaction txn = Transaction.current();
		return ((PersistentWeakHashMap) getPoolValue(mapFieldIndex, txn)).size();
	}
	
	@Override
	public String toString() {
		Transaction txn = Transaction.current();
		return getPoolValue(mapFieldIndex, txn).toString();
	}
	
	/**
	 * Index 0 is the only field; it returns the raw field, not the transaction's view that
	 * getPoolValue gives.
	 */
	public Object _ln_getFieldValue(int index) {
		switch (index) {
		case 0:		
			return pool;
		default:
			throw new IllegalStateException("wrong index: " + index);
				
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
		case 0:
			pool = (PersistentWeakHashMap)value;
			return;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	public int _ln_getFieldCount() {
		return 1;
	}
	
	public String _ln_getFieldName(int fieldName) {
		switch (fieldName) {
		case 0:
			return "pool";
		default:
			throw new IllegalStateException("wrong index: " + fieldName);
		}
	}
	
	public boolean _ln_isSwappedField(int index) {
		switch (index) {
		case 0:
			return false;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	
	private Object getPoolValue(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this,index+0, txn);
	}

	private void setPoolValue(Object value, int index,Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index+0, value, txn);
	}

	private Object readSwapValue(int index,Transaction txn) {
		// Swap slots are numbered after the superclass's fields.
		return txn.readSwapData(this, index+super._ln_getFieldCount());
	}

	private void writeSwapValue(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index+super._ln_getFieldCount(), (Data) value);
	}



	/**
	 * pool is not assigned here.
	 */
	public PersistentObjectRepository(/*Snapshot Constructor Parameter*/LogConstructorElement e) {
		super(e);
	}


	public PersistentObjectRepository(/*Snapshot Constructor Parameter*/InstanceConstructorElement e) {
		super(e);
	}
	
}
