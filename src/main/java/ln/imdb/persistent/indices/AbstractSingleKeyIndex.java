/*
 * Provides the base for indices keyed on one field of persistent elements. The element-class
 * constructor takes a new id from the current transaction and builds the comparator from the field
 * name. The log constructor instead restores the id and store name from a log element, and neither
 * it nor the instance constructor sets a comparator, which setComparatorField can supply. Reads go
 * through doGetAllElements and doSize with the current transaction. SingleFieldComparator orders
 * elements by the named field's value and extracts keys for lookups such as isPresent.
 */
package ln.imdb.persistent.indices;

import java.util.Comparator;
import java.util.Iterator;

import ln.base_data.SortableData;
import ln.base_data.locale.DefaultDataFormatContext;
import ln.base_data.text.Name;
import ln.imdb.persistent.ChangeManager;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.ObjectGraph;
import ln.imdb.snapshot.api.Transient;
import ln.imdb.txn.Transaction;

public abstract class AbstractSingleKeyIndex<K,V> implements SingleKeyIndex<K,V>, PersistentObject<ChangeManager<AbstractSingleKeyIndex<K,V>>>, DefaultObjectGraphMember {

	@Transient
	private int lnid;
	@Transient
	private Name imdbName;
	@Transient
	private transient boolean knownByIMDB = false;
	@Transient
	private transient PersistentObject<?> owner;
	private SingleFieldComparator<K,V> comparator;


	protected AbstractSingleKeyIndex(Class<V> elementClass, String  fieldName) {
		// The comparator casts elements to DefaultPersistentObject and reads fields through
		// _ln_getFieldValue, so other classes cannot be indexed.
		if( !DefaultPersistentObject.class.isAssignableFrom(elementClass)) {
			throw new IllegalArgumentException("Can only use indices on persistent classes! Forgotten to enhance?");
		}
		// Needs a current transaction, which both supplies the id and gives the store name.
		lnid = Transaction.current().newInstance(this);
		imdbName = Transaction.current().getImdbName();
		comparator = new SingleFieldComparator<>(fieldName);
	}
	
	protected AbstractSingleKeyIndex(LogConstructorElement element) {
		super();
		lnid = element.getLNID();
		imdbName = element.getImdbName();
	}


	protected AbstractSingleKeyIndex(InstanceConstructorElement unused) {
		lnid = Transaction.current().newInstance(this);
		imdbName = Transaction.current().getImdbName();
	}

	@Override
	public PersistentObject<?> getOwner() {
		return owner;
	}

	@Override
	public void setOwner(PersistentObject owner) {
		this.owner = owner;
	}

	@Override
	public Iterator<?> _ln_getMemberIterator(Transaction transaction, boolean top) {
		// The object-graph walk uses the transaction it is given and ignores top.
		return doGetAllElements(transaction);
	}

	@Override
	public final Iterator<V> getAllElements() {
		return doGetAllElements(Transaction.current());
	}

	@Override
	public int size() {
		return doSize(Transaction.current());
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

	public String toString() {
		// Needs a comparator, which the log and instance constructors do not set.
		return getClass().getSimpleName() + " on field " + comparator.getFieldName();
	}
	
	@Override
	public boolean isPresent(V e) {
		// Looks up by the extracted key, so the result is true whenever any element with an equal
		// key is indexed, not only e itself.
		return getElements(getComparator().extractKey(e)).hasNext();
	}

	protected abstract Iterator<V> doGetAllElements(Transaction txn);
	
	protected abstract int doSize(Transaction txn);

	protected SingleFieldComparator<K, V> getComparator() {
		return comparator;
	}

	void setComparatorField(String fieldName) {
		// A new comparator also starts with an unresolved field index.
		this.comparator = new SingleFieldComparator<>(fieldName);
	}
		
	@ObjectGraph
	static final class SingleFieldComparator<K,V> implements Comparator<V>, DefaultObjectGraphMember {
		private String fieldName;
		/**
		 * Transient, so after restore it is 0 again and resolved on first use.
		 */
		private transient int cachedFieldIndex = 0;
	
		private SingleFieldComparator(String fieldName) {
			this.fieldName = fieldName;
		}
		
		String getFieldName() {
			return fieldName;
		}
		
	
		@SuppressWarnings("unchecked")
		K extractKey(V e) {
			DefaultPersistentObject dpo = (DefaultPersistentObject) e;
			return (K) dpo._ln_getFieldValue(resolveFieldIndex(dpo));
		}
	
		@SuppressWarnings("unchecked")
		@Override
		public int compare(V e1, V e2) {
			DefaultPersistentObject obj1 = (DefaultPersistentObject) e1;
			DefaultPersistentObject obj2 = (DefaultPersistentObject) e2;
			
			// After the first call both lookups return the cached index, so both objects are read
			// at the same field position.
			int fieldIndex1 = resolveFieldIndex(obj1);
			int fieldIndex2 = resolveFieldIndex(obj2);
			
			K e1Value = (K) obj1._ln_getFieldValue(fieldIndex1);
			K e2Value = (K) obj2._ln_getFieldValue(fieldIndex2);
	
			return compareKeys(e1Value, e2Value);
		}
	
		
		int compareKey(V e1, K k2) {
			K e1Value = extractKey(e1);
			return compareKeys(e1Value, k2);
		}

		@SuppressWarnings("unchecked")
		private int compareKeys(K e1Value, K e2Value) {
			// Nulls sort first: (null, null) gives 0 and (null, x) gives -1.
			if(e1Value == null && e2Value == null) {
				return 0;
			}
			if(e1Value == null) {
				return -1;
			}
			if(e2Value == null) {
				return 1;
			}		
			
			if( e1Value instanceof PersistentObject) {
				PersistentObject e1PersistentValue = (PersistentObject) e1Value;
				PersistentObject e2PersistentValue = (PersistentObject) e2Value;
				// Persistent values are ordered by unsigned id, so an id of -1 (0xFFFFFFFF) sorts
				// after an id of 5.
				return Integer.compareUnsigned(e1PersistentValue._ln_getLNID(), e2PersistentValue._ln_getLNID());
			} 
			else if(e1Value instanceof Comparable) {
				// With assertions enabled, keys of different classes fail here before compareTo
				// runs.
				assert  e1Value.getClass().equals(e2Value.getClass()) : " comparing: " + e1Value.getClass() + " to " + e2Value.getClass();
				return ((Comparable)e1Value).compareTo(e2Value);
			}
			else if(e1Value instanceof SortableData) {
				assert  e1Value.getClass().equals(e2Value.getClass()) : " comparing: " + e1Value.getClass() + " to " + e2Value.getClass();
				// SortableData is compared in the DE format context.
				return ((SortableData)e1Value).compareTo((SortableData)e2Value, DefaultDataFormatContext.DE);
			}
			else {
				throw new IllegalArgumentException("Comparing incomparable classes" + e1Value.getClass() + " to " + e2Value.getClass());
			}
		}
	
	
		// the cached index is stored shifted by one so that 0 means "not yet resolved"
		private int resolveFieldIndex(DefaultPersistentObject object) {
			if(cachedFieldIndex == 0) {
				// For example, field index 0 is stored as 1; later calls skip the lookup and
				// return 1 - 1 = 0.
				cachedFieldIndex = object._ln_getFieldIndex(fieldName) + 1;
			}
			return cachedFieldIndex - 1;
		}

		/**
		 * Leaves fieldName null and the cache unresolved.
		 */
		public SingleFieldComparator(InstanceConstructorElement unused) {
		}
	}

}
