/*
 * Base for indexes that order persistent objects by one or more named fields and register
 * themselves with the current transaction. The field-taking constructor checks its arguments,
 * obtains an id and imdb name from Transaction.current() and builds a MultiFieldComparator. The
 * two constructor-element variants only set the id and name. Element access and size are left to
 * subclasses through doGetAllElements and doSize, which always receive a transaction, either the
 * current one or one passed in. MultiFieldComparator compares objects field by field, in the order
 * the names were given, and caches the field indexes it resolves on first use.
 */
package ln.imdb.persistent.indices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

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

public abstract class AbstractMultiKeyIndex<E> implements MultiKeyIndex<E>, PersistentObject<ChangeManager<? extends Index<E>>>, DefaultObjectGraphMember {

	/**
	 * Taken from the current transaction or from the log element on construction, and replaceable
	 * through _ln_setLNID.
	 */
	@Transient
	private int lnId;

	@Transient
	private Name imdbName;

	/**
	 * Only ever set to true here, by _ln_setKnownByIMDB.
	 */
	@Transient
	private transient boolean knownByImdb = false;

	@Transient
	private transient PersistentObject owner;

	/**
	 * Built only by the field-taking constructor through initComparator. The other constructors
	 * leave it null, and toString and isPresent dereference it.
	 */
	private MultiFieldComparator<E> comparator;

	protected AbstractMultiKeyIndex(final Class<E> persistentClass, final String... fieldnames) {
		if (!(DefaultPersistentObject.class.isAssignableFrom(persistentClass))) {
			throw new IllegalArgumentException("Can only use Index on persistent classes! Forgot to enhance?");
		}
		// At least one field name is needed. Otherwise the comparator would order every object as
		// equal.
		if (fieldnames.length <= 0) {
			throw new IllegalArgumentException("No empty IndexManagers allowed!");
		} else {
			// Both id and imdb name come from Transaction.current(), so the index must be created
			// while that call returns a transaction.
			this.lnId = Transaction.current().newInstance(this);
			imdbName = Transaction.current().getImdbName();

			initComparator(fieldnames);
		}
	}

	protected AbstractMultiKeyIndex(final LogConstructorElement ce) {
		lnId = ce.getLNID();
		imdbName = ce.getImdbName();
	}

	protected AbstractMultiKeyIndex(final InstanceConstructorElement ce) {
		lnId = Transaction.current().newInstance(this);
		imdbName = Transaction.current().getImdbName();
	}

	@Override
	public PersistentObject getOwner() {
		return owner;
	}

	@Override
	public void setOwner(final PersistentObject owner) {
		this.owner = owner;
	}

	@Override
	public Iterator<?> _ln_getMemberIterator(final Transaction transaction, final boolean includeRawObject) {
		// includeRawObject is not used, and the members are this index's elements as seen by the
		// given transaction.
		return doGetAllElements(transaction);
	}

	@Override
	public final Iterator<E> getAllElements() {
		return doGetAllElements(Transaction.current());
	}

	@Override
	public final int size() {
		return doSize(Transaction.current());
	}

	@Override
	public final int _ln_getLNID() {
		return lnId;
	}

	@Override
	public final void _ln_setLNID(final int lnId) {
		this.lnId = lnId;
	}

	@Override
	public Name _ln_getImdbName() {
		return imdbName;
	}

	@Override
	public boolean _ln_isKnownByIMDB() {
		return knownByImdb;
	}

	@Override
	public void _ln_setKnownByIMDB() {
		this.knownByImdb = true;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		// For example, fields {"a", "b"} give "<SimpleName> on fields a, b", while a single field
		// uses the singular "on field".
		if (comparator.getFieldNames().length > 1) {
			builder.append(" on fields ");
		} else {
			builder.append(" on field ");
		}
		int index = 0;
		for (final String name : comparator.getFieldNames()) {
			builder.append(name);
			if (index < comparator.getFieldNames().length - 1) {
				builder.append(", ");
			}
			index++;
		}
		return builder.toString();
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean isPresent(final E object) {
		// The object's own key values are looked up, so the result is true if any indexed element,
		// including the object itself, has equal field values.
		return getElements(getComparator().getFieldValues(object).toArray()).hasNext();
	}

	protected abstract Iterator<E> doGetAllElements(Transaction tx);

	protected abstract int doSize(final Transaction tx);

	protected MultiFieldComparator<E> getComparator() {
		return comparator;
	}

	protected MultiFieldComparator<E> doCreateComparator(final String[] fieldnames) {
		return new MultiFieldComparator<>(fieldnames);
	}

	void initComparator(final String[] fieldnames) {
		comparator = doCreateComparator(fieldnames);
	}

	@ObjectGraph
	protected static class MultiFieldComparator<E> implements Comparator<E>, DefaultObjectGraphMember {

		private String[] fieldNames;

		/**
		 * Resolved from the first object seen and then reused, so every object passed in must
		 * share that object's field layout. Being transient, the cache is rebuilt after restore.
		 */
		private transient int[] fieldIndexes;

		protected MultiFieldComparator(final String[] fieldnames) {
			fieldNames = Arrays.copyOf(fieldnames, fieldnames.length);
		}

		String[] getFieldNames() {
			return fieldNames;
		}

		@SuppressWarnings("unchecked")
		List<Object> getFieldValues(final E object) {
			final DefaultPersistentObject ppo = (DefaultPersistentObject) object;
			final int[] indices = resolveIndexes(ppo);
			final List<Object> result = new ArrayList<>(fieldNames.length);
			for (final int index : indices) {
				result.add(ppo._ln_getFieldValue(index));
			}
			return result;
		}

		/**
		 * Arrays.asList gives a RandomAccess list, which satisfies the assertion in
		 * compare(object, values).
		 */
		List<Object> wrapValues(final Object... values) {
			return Arrays.asList(values);
		}

		@SuppressWarnings("unchecked")
		@Override
		public int compare(final E o, final E o2) {
			final DefaultPersistentObject po1 = (DefaultPersistentObject) o;
			final DefaultPersistentObject po2 = (DefaultPersistentObject) o2;
			final int[] indexes1 = resolveIndexes(po1);
			final int[] indexes2 = resolveIndexes(po2);
			assert indexes1.length == indexes2.length; // should always pass!
			for (int i = 0; i < indexes1.length; i++) {
				final Object o1Val = po1._ln_getFieldValue(indexes1[i]);
				final Object o2Val = po2._ln_getFieldValue(indexes2[i]);
				final int result = compareValues(o1Val, o2Val);
				if (result != 0) {
					return result;
				}
			}
			return 0;
		}

		/**
		 * Compares only the first values.size() fields, so a shorter list matches on a key prefix.
		 * For example, [5] equals any object whose first field is 5. More values than fields would
		 * run past indexes.
		 */
		protected int compare(final E object, final List<Object> values) {
			final DefaultPersistentObject ppo = (DefaultPersistentObject) object;
			final int[] indexes = resolveIndexes(ppo);
			assert values instanceof RandomAccess;
			final int size = values.size();
			for (int i = 0; i < size; i++) {
				final int result = compareValues(ppo._ln_getFieldValue(indexes[i]), values.get(i));
				if (result != 0) {
					return result;
				}
			}
			return 0;
		}

		private int compareValues(final Object o1Val, final Object o2Val) {
			// Nulls sort before every non-null value, and two nulls are equal.
			if (o1Val == null && o2Val == null) return 0;
			if (o1Val == null) return -1;
			if (o2Val == null) return 1;
			if (o1Val instanceof PersistentObject) { // persistent objects are ordered by their LNID
				final PersistentObject de = (PersistentObject) o1Val;
				final PersistentObject de2 = (PersistentObject) o2Val;
				// Ids are compared unsigned, so an id of -1 counts as 4294967295 and sorts after
				// 5. The branch is chosen by o1Val alone.
				return Integer.compareUnsigned(de._ln_getLNID(), de2._ln_getLNID());
			} else if (o1Val instanceof Comparable) {
				assert (o1Val.getClass().equals(o2Val.getClass())) :
					" comparing: " + o1Val.getClass() + " to " + o2Val.getClass();
				return ((Comparable) o1Val).compareTo((Comparable) o2Val);
			} else if (o1Val instanceof SortableData) {
				assert (o1Val.getClass().equals(o2Val.getClass())) :
					" comparing: " + o1Val.getClass() + " to " + o2Val.getClass();
				// SortableData values are compared under DefaultDataFormatContext.DE, a fixed
				// context independent of the caller.
				return ((SortableData) o1Val).compareTo((SortableData) o2Val, DefaultDataFormatContext.DE);
			} else {
				throw new IllegalArgumentException("Comparing incomparable classes" + o1Val.getClass() + " to " + o2Val.getClass());
			}
		}

		private int[] resolveIndexes(final DefaultPersistentObject ppo) {
			int[] indices = fieldIndexes;
			if (indices == null) {
				indices = new int[fieldNames.length];
				for (int i = 0; i < fieldNames.length; i++) {
					// Each name is resolved once through the object's _ln_getFieldIndex, and the
					// resulting array follows fieldNames order.
					indices[i] = ppo._ln_getFieldIndex(fieldNames[i]);
				}
				fieldIndexes = indices;
			}
			return indices;
		}

		/**
		 * Leaves fieldNames null, and fieldIndexes is rebuilt on the first comparison.
		 */
		public MultiFieldComparator(final InstanceConstructorElement ce) {
		}
	}
}
