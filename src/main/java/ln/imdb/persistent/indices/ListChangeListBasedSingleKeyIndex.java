/*
 * Provides a list-based single-key index whose per-revision changes are tracked by a
 * SingleKeyChangeManager. getAllElementsFrom starts from the index's own filtered iterator at a
 * key. It then follows the current transaction's revision chain down to its root and wraps that
 * iterator once per revision, layering that revision's additions and removals on top. Base
 * revisions are applied first, so newer revisions' changes are applied last.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import ln.imdb.Revision;
import ln.imdb.persistent.ChangeManager;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

public class ListChangeListBasedSingleKeyIndex<K, V> extends AbstractListBasedSingleKeyIndex<K, V> implements DefaultObjectGraphMember {


    /**
     * One manager per index, returned for any transaction.
     */
    private SingleKeyChangeManager<K, V> changeManager = new SingleKeyChangeManager<>();

	public ListChangeListBasedSingleKeyIndex(Class<V> elementClass, String fieldName) {
		super(elementClass, fieldName);
	}


	public ListChangeListBasedSingleKeyIndex(LogConstructorElement element) {
		super(element);
	}

	public ListChangeListBasedSingleKeyIndex(InstanceConstructorElement unused) {
		super(unused);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ChangeManager _ln_getChangeManager(Transaction currentTxn) {
		return changeManager;
	}
	
	/**
	 * Starts from the index's own filtered iterator at key from, then lays the current revision chain's
	 * changes on top.
	 */
	public final Iterator<V> getAllElementsFrom(K from, Predicate<V> filter) {
		Iterator<V> unfilteredIterator = filteredIterator(from, filter);
		Transaction currentTxn = Transaction.current();
		return changeManager.iterateWithChanges(this, unfilteredIterator, from, filter, currentTxn);
	}

	private static final class SingleKeyChangeManager<K, V> extends AbstractSingleKeyIndexChangeTracker<K, V> {
		

		@NotNull
		@Override
		protected ListBasedListSingleKeyIndexChanges<K, V> createChanges() {
			// Each revision's changes are kept in a lazily sorted added-values list.
			return new ListBasedListSingleKeyIndexChanges<K, V>();
		}

		
		Iterator<V> iterateWithChanges(ListChangeListBasedSingleKeyIndex<K, V> index, Iterator<V> unfilteredIterator, K from, Predicate<V> filter, Transaction currentTxn) {
			return iterateAtRevision(index, currentTxn.getRevision(), from, filter, unfilteredIterator);
		}


		private Iterator<V> iterateAtRevision(ListChangeListBasedSingleKeyIndex<K,V> index, Revision revision, K from, Predicate<V> filter, Iterator<V> unfilteredIterator) {
			Iterator<V> iterator;
			// Recursing to the base first means, for a chain r3→r2→r1, r1's changes wrap the index
			// iterator, r2 wraps that, and r3 is outermost.
			Revision baseRevision = revision.getBaseRevision();
			
			if( baseRevision != null) {
				iterator = iterateAtRevision(index, baseRevision, from, filter, unfilteredIterator);
			}
			else {
				iterator = unfilteredIterator;
			}

			ListBasedListSingleKeyIndexChanges<K, V> changes = (ListBasedListSingleKeyIndexChanges<K, V>) getChanges(revision);
			if(changes == null) {
				// A revision with no recorded changes passes the inner iterator through.
				return iterator;
			}

			// changeIter yields that revision's added values from key from on that pass the filter.
			Set<V> removedValues = changes.getRemovedValues();
			Iterator<V> changeIter = changes.filteredIteratorFromKey(from, filter, index);
			return IndexUtils.createAddRemoveIterator(iterator, changeIter, removedValues);
		}

	}


}
