/*
 * Provides a list-based multi-key index whose changes are recorded through one
 * MultiKeyChangeManager. That manager builds a fresh SortedListMultiKeyIndexChanges for each
 * change set. Queries may give at most as many key values as the index has fields.
 */
package ln.imdb.persistent.indices;

import java.util.function.Supplier;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

public class ListChangeListBasedMultiKeyIndex<E> extends AbstractListBasedMultiKeyIndex<E> implements DefaultObjectGraphMember {

	
	private MultiKeyChangeManager<E> changeManager = new MultiKeyChangeManager<>();

	
	public ListChangeListBasedMultiKeyIndex(Class<E> clazz, String... fieldNames)
	{
		super(clazz, fieldNames);
	}
	
	public ListChangeListBasedMultiKeyIndex(LogConstructorElement element) {
		super(element);
	}
	
	public ListChangeListBasedMultiKeyIndex(InstanceConstructorElement unused) {
		super(unused);
	}

	@Override
	public MultiKeyChangeManager _ln_getChangeManager(Transaction transaction) {
		return changeManager;
	}
	
	
	@Override
	protected void checkIsValidRequest(Object[] requestPrefix) {
		// With fields [a,b], prefixes of length 0 to 2 pass and length 3 throws.
		if (requestPrefix.length > getComparator().getFieldNames().length) {
			throw new IllegalArgumentException("invalid request in ListBasedIndex query does not match index!");
		}
	}
	
	private static final class MultiKeyChangeManager<E> extends ListIndexChanges<E> {
		@Override
		protected SortedListMultiKeyIndexChanges<E> createChanges(AbstractListBasedMultiKeyIndex<E> index, Supplier<MultiKeyIndexChanges<E>> oldChanges, Transaction currentTxn) {
			return new SortedListMultiKeyIndexChanges<E>();
		}
	}
	
}
