/*
 * Provides a list-based index keyed on several fields, whose transaction changes are tracked in
 * hash-based change sets. Its change manager creates a fresh HashMultiKeyIndexChanges when asked,
 * and each query must give exactly one value per indexed field.
 */
package ln.imdb.persistent.indices;

import java.util.function.Supplier;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

public class MapChangeListBasedMultiKeyIndex<E> extends AbstractListBasedMultiKeyIndex<E> implements DefaultObjectGraphMember {

    private MapChangeListBasedMultiKeyIndex.MultiKeyChangeManager<E> changeManager = new MultiKeyChangeManager<E>();

    public MapChangeListBasedMultiKeyIndex(Class<E> clazz, String... fieldNames) {
        super(clazz, fieldNames);
        // Only exactly one field name is turned away here; other counts are left to the
        // superclass.
        if (fieldNames.length == 1) {
            throw new IllegalArgumentException("Use MapChangeListBasedSingleKeyIndex if you have only a single key");
        }
    }

    @Override
    public MultiKeyChangeManager<E> _ln_getChangeManager(Transaction transaction) {
        // The same manager is returned for every transaction; the argument is not read.
        return changeManager;
    }

    @Override
    protected void checkIsValidRequest(Object[] values) {
        // An index on fields a and b that is queried with a value for a alone throws here.
        if (values.length != getComparator().getFieldNames().length) {
            throw new IllegalArgumentException("invalid request in RestrictedListBasedIndex query does not match index!");
        }
    }

    private static final class MultiKeyChangeManager<E> extends ListIndexChanges<E> {
        @Override
        protected HashMultiKeyIndexChanges<E> createChanges(AbstractListBasedMultiKeyIndex<E> index, Supplier<MultiKeyIndexChanges<E>> oldChanges, Transaction transaction) {
            // The index, old changes and transaction arguments are ignored; each call returns new,
            // empty changes.
            return new HashMultiKeyIndexChanges<>();
        }
    }

    public MapChangeListBasedMultiKeyIndex(LogConstructorElement elem) {
        super(elem);
    }
    public MapChangeListBasedMultiKeyIndex(InstanceConstructorElement elem) {
        super(elem);
    }
}
