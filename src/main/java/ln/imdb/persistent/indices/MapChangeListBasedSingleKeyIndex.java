/*
 * Provides a list-based single-key index whose transaction changes are tracked in hash-based
 * change sets.
 */
package ln.imdb.persistent.indices;

import ln.imdb.persistent.ChangeManager;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

public class MapChangeListBasedSingleKeyIndex<K, V> extends AbstractListBasedSingleKeyIndex<K, V> implements DefaultObjectGraphMember {
    /**
     * Created by every constructor, including the log and instance ones, since field initializers
     * run after super.
     */
    private SingleKeyChangeManager<K, V> changeManager = new SingleKeyChangeManager<>();

    public MapChangeListBasedSingleKeyIndex(Class<V> clazz, String fieldName) {
        super(clazz, fieldName);
    }

    @Override
    public ChangeManager _ln_getChangeManager(Transaction transaction) {
        // Returns this instance's one manager whatever transaction is passed.
        return changeManager;
    }

    private static final class SingleKeyChangeManager<K,V> extends AbstractSingleKeyIndexChangeTracker<K,V> {
        @NotNull
        @Override
        protected HashSingleKeyIndexChanges<K, V> createChanges() {
            // Each call yields a new, empty change set.
            return new HashSingleKeyIndexChanges<>();
        }
    }

    public MapChangeListBasedSingleKeyIndex(LogConstructorElement elem) {
        super(elem);
    }
    public MapChangeListBasedSingleKeyIndex(InstanceConstructorElement elem) {
        super(elem);
    }
}
