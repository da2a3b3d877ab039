/*
 * Persistent set backed by Eclipse Collections UnifiedSet; AbstractPersistentSet does the
 * persistence work and gets its backing set and change set from the overrides here.
 */
package ln.imdb.persistent.collections;

import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.eclipse.collections.impl.factory.Sets;
import org.eclipse.collections.impl.set.mutable.UnifiedSet;
import org.jetbrains.annotations.NotNull;

/**
 * Hash set implementation which does not use Java collections.
 */
public final class PersistentHashSet<E> extends AbstractPersistentSet<E> implements DefaultObjectGraphMember {

    public PersistentHashSet() {
        super();
    }

    /**
     * Copies the elements of other into a new UnifiedSet.
     */
    public PersistentHashSet(Set<E> other) {
        super(new UnifiedSet<>(other));
    }

    @Override
    protected Set<E> getInitialSet(int initialCapacity) {
        // Sizes for a 0.75 load factor with a floor of 16: initialCapacity 100 gives (int)133.3 +
        // 1 = 134, while 10 gives 14 and so 16.
        return new UnifiedSet<E>(Math.max((int) (initialCapacity / .75f) + 1, 16));
    }

    @Override
    @NotNull
    protected Set<Object> getInitialChangeSet() {
        return Sets.mutable.empty();
    }
    
    public PersistentHashSet(/*Snapshot Constructor Parameter*/LogConstructorElement e) {
        super(e);
    }

    
    public PersistentHashSet(/*Snapshot Constructor Parameter*/InstanceConstructorElement e) {
        super(e);
    }

}
