/*
 * Persistent set that iterates in insertion order, using LinkedHashSet both for its elements and
 * for its change set.
 */
package ln.imdb.persistent.collections;

import java.util.LinkedHashSet;
import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

/**
 * A persistent set which preserves insertion order
 */
public class PersistentLinkedHashSet<E> extends AbstractPersistentSet<E> implements DefaultObjectGraphMember {

    public PersistentLinkedHashSet() {
        super(new LinkedHashSet<>());
    }

    @Override
    protected Set<E> getInitialSet(int initialCapacity) {
        // Same sizing as the hash set: capacity 12 gives (int)16.0 + 1 = 17, and anything under 12
        // gets the floor of 16.
        return new LinkedHashSet<>(Math.max((int) (initialCapacity / .75f) + 1, 16));
    }

    @Override
    @NotNull
    protected Set<Object> getInitialChangeSet() {
        // The change set is linked too, so it also iterates in insertion order.
        return new LinkedHashSet<>();
    }
    
    public PersistentLinkedHashSet(/*Snapshot Constructor Parameter*/LogConstructorElement e) {
        super(e);
    }

    
    public PersistentLinkedHashSet(/*Snapshot Constructor Parameter*/InstanceConstructorElement e) {
        super(e);
    }

}
