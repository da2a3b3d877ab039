/*
 * Records the puts, removals and clears made to one persistent map, grouped by revision in three
 * lazily created stores, and either writes one revision's records into the map's backing storage
 * or drops them. The final record methods run under this object's lock and pair each change with a
 * subclass hook, doPut, doRemove or doClear, so a subclass can keep extra per-revision state;
 * discardChanges drops that state whenever a revision is written or cleared. Within one revision a
 * key is either in the put map or in the removed set, and a clear wipes both, so writing needs
 * only the order clear, puts, removals.
 */
package ln.imdb.persistent.maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.imdb.Revision;
import ln.imdb.persistent.Changes;

import org.eclipse.collections.api.set.MutableSet;
import org.eclipse.collections.impl.factory.Sets;
import org.eclipse.collections.impl.map.mutable.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The basic logic of the changes a PersistentMapChangeManager records for one map.<br>
 * 
 * The AbstractMapChanges destinguishes between 3 types of changes:
 * - Put - put(key, value) into the map
 * - Remove - remove(key) from the map
 * - Clear - clear the whole map
 *    
 * Putting and removing entries are the 2 facets of modifying entries, described by putChange/recordRemoval
 * Clearing and removing entries form the 2 facets of vanishing entries: Their effect is handled using the same mechanisms in applyPut/applyRemove/isCleared
 *    
 *  A note on thread safety: The storage must be thread safe to handle concurrent changes on different keys in parallel.
 *  Changes are therefore recorded under this object's lock, both in this class and in the subclass.
 * 
 *     
 */


abstract class AbstractMapChanges implements Changes<AbstractPersistentMap> {

    /** inserts and modifications */
    @Nullable
    private Map<Revision, Map<Object,Object>> valueChanges;

    /** removed entries */
    @Nullable
    private Map<Revision, Set<Object>> removedKeys;

    /** cleared maps */
    @Nullable
    private MutableSet<Revision> clearedRevisions;

    /**
     * write the changes to the surrounding map and clear the temporary state of this change manager
     */
    @Override
    public void writeToDatabase(AbstractPersistentMap map, Revision rev) 
    {
        // Writes and drops this class's stores for rev first; discardChanges then drops the
        // subclass's state for rev.
        applyChanges(map, rev);
        discardChanges(rev);
    }
    
    /**
     * clears the store for the given revision
     * @param rev
     */
    @Override
    public final void clear(Revision rev)
    {
        // Drops both layers of state for rev without touching the backing map.
        removeAllChanges(rev);
        discardChanges(rev);
    }
    
    @Override
    public boolean isEmpty()
    {
        // Looks only at this class's three stores across all revisions; state kept by subclasses
        // is not consulted.
        return (valueChanges == null || valueChanges.isEmpty())
            && (removedKeys == null || removedKeys.isEmpty())
            && (clearedRevisions == null || clearedRevisions.isEmpty())
        ;
    }
    
    
    /**
     * The subclass runs before this class records the put. containsKey tells whether the key was
     * visible before the change.
     */
    final synchronized void putChange(Revision rev, Object key, Object value, AbstractPersistentMap map, boolean containsKey)
    {
        // doPut sees the stores as they were before this put, with containsKey computed by the
        // caller.
        doPut(rev, key, value, map, containsKey);
        applyPut(rev, key, value, map);
    }
    
    
    /**
     * Reverse order to putChange: this class records the removal before the subclass sees it.
     */
    final synchronized void recordRemoval(Revision rev, Object key, AbstractPersistentMap map, boolean containsKey) {
        applyRemove(rev, key);
        // doRemove sees the stores after the removal is recorded, with any put of the key in this
        // revision already gone.
        doRemove(rev, key, map, containsKey);
    }
    
    
    final synchronized void recordClear(Revision rev, AbstractPersistentMap map) {
        // doClear runs while the revision's puts and removals still exist; markCleared then
        // deletes them.
        doClear(rev, map);
        markCleared(rev);
    }
    
    
    final boolean hasChanges(Revision rev) {
        // Reads the stores without this object's lock. Example: a put and then a remove of the
        // same key in one revision leave no put map but a removed set holding the key, so this
        // still reports true.
        return     (this.valueChanges != null && valueChanges.containsKey(rev))
                || (this.removedKeys != null && removedKeys.containsKey(rev))
                || (this.clearedRevisions != null && clearedRevisions.contains(rev));
    }
    
    
    /**
     * checks if the rev was cleared before adding new elements
     */
    final boolean isCleared(Revision rev) {
        // True from recordClear until the revision is written or cleared, since applyChanges and
        // removeAllChanges both take the mark out.
        return (this.clearedRevisions != null && clearedRevisions.contains(rev));
    }
    
    
    
    /**
     * Return the changed entries contained in the change manager
     */
    @NotNull
    final Map<Object, Object> getValueChanges(Revision rev) {
        // Never returns null; a revision without puts gets an immutable empty map.
        Map<Object, Object> changes = valueChanges == null ? null : valueChanges.get(rev);
        // The returned map is the live per-revision map, so later changes to the revision show
        // through it.
        return changes != null ? changes : Collections.emptyMap();
    }
    
    /**
     * Return the removed entries contained in the change manager
     */
    @NotNull
    final Set<Object> getRemovedKeys(Revision rev) {
        Set<Object> result = removedKeys == null ? null : removedKeys.get(rev);
        // Same rule as getValueChanges: an immutable empty set for a revision without removals,
        // else the live set.
        return result != null ? result : Collections.emptySet();
    }
    
    
    /**
     * applies a put to the revision temporary state
     * @param rev revision to put into
     * @param key key to put
     * @param map the map bound to this change manager (used to create the change map)
     */
    private void applyPut(Revision rev, Object key, Object value, AbstractPersistentMap map) {
        
        // A later put undoes an earlier removal of the key in this revision. An emptied set is
        // dropped, so hasChanges stops reporting the revision for it.
        Set<Object> removedKeys = this.removedKeys == null ? null : this.removedKeys.get(rev);
        // Example: remove("a") then put("a", 1) in revision r turns removed {a} into an empty set,
        // which is dropped, and leaves the put map as {a=1}.
        if (removedKeys != null && removedKeys.contains(key)) {
            removedKeys.remove(key);
            if (removedKeys.isEmpty()) {
                this.removedKeys.remove(rev);
            }
        }

        // The put is stored after the removal is withdrawn; a second put of the same key in one
        // revision overwrites the first.
        Map<Object, Object> valueChanges = getOrCreateValueMap(rev, map);
        valueChanges.put(key, value);
    }
    
    
    /**
     * Synchronized as well, so a direct call is serialized with the record methods; from
     * recordRemoval the lock is simply re-entered.
     */
    synchronized void applyRemove(Revision rev, Object key) {
        // Mirror of applyPut: a removal cancels an earlier put of the key in the same revision.
        Map<Object, Object> valueChanges = this.valueChanges == null ? null : this.valueChanges.get(rev);
        if (valueChanges != null && valueChanges.containsKey(key)) {
           valueChanges.remove(key);
           // An emptied put map is dropped, so hasChanges and isEmpty stop counting it.
           if (valueChanges.isEmpty()) {
               this.valueChanges.remove(rev);
           }
        }    
        // The key is recorded even if it was never put here, so the backing entry is removed on
        // write.
        getOrCreateRemovedSet(rev).add(key);
    }
    
    
    /**
     * A clear supersedes the earlier puts and removals of the same revision, so they are dropped.
     * Only changes recorded after the clear remain.
     */
    private void markCleared(Revision rev) {
        // Example: puts {a=1} and a removal of b in revision r, then a clear of r, leave only the
        // clear mark; a later put of c in r gives the mark plus {c=1}.
        if (this.valueChanges != null) {
            this.valueChanges.remove(rev);
        }
        if (this.removedKeys != null) {
            this.removedKeys.remove(rev);
        }
        if (clearedRevisions == null) {
            // Created lazily and synchronized, since changes may be recorded in parallel.
            clearedRevisions = Sets.mutable.<Revision>empty().asSynchronized();
        }
        // The mark is a set entry, so clearing the same revision twice leaves one mark.
        clearedRevisions.add(rev);
    }
    
    
    
    // --------------- abstract methods -------------------------------------------------------------------
    
    /**
     * first step of the one-stop-puts:<br>
     * delegates the one-stop-puts to the concrete change manager
     * @param rev revsion to put into
     * @param key key to put
     * @param value to put
     * @param map map which the change manager is bound to
     */
    abstract void doPut(Revision rev, Object key, Object value, AbstractPersistentMap map, boolean containsKey);
    
    /**
     * first step of the one-stop-removals:<br>
     * delegates the one-stop-removals to the concrete change manager
     * @param rev revision to remove from
     * @param key key to remove
     * @param map map which the change manager is bound to
     */
    abstract void doRemove(Revision rev, Object key, AbstractPersistentMap map, boolean containsKey);
    
    
    abstract void doClear(Revision rev, AbstractPersistentMap map);
    
    /**
     * returns the map containing the changes for the given revision (never null)
     */
    private Map<Object, Object> getOrCreateValueMap(Revision rev, AbstractPersistentMap map) {
        // Only applyPut calls this, inside the synchronized putChange, so the check-then-create of
        // the outer store is not raced.
        Map<Object, Object> result = null;
        if (this.valueChanges == null) {
            // The outer store is created on the first put. The per-revision map comes from the
            // bound map, which decides its type.
            this.valueChanges = new ConcurrentHashMap(3);
        } else {
            result = this.valueChanges.get(rev);
        }
        if (result == null) {
            result = map.getInitialChangeMap(16);
            this.valueChanges.put(rev, result);
        }
        return result;
    }
    
    
    // -----------------------------------------------------------------------------------------------------

    
    private Set<Object> getOrCreateRemovedSet(Revision rev) {
        Set<Object> result = null;
        if (this.removedKeys == null) {
            // Created on the first removal, like the put store; the per-revision set is a plain
            // Eclipse Collections set filled only through applyRemove.
            this.removedKeys = new ConcurrentHashMap(3);
        } else {
            result = this.removedKeys.get(rev);
        }
        if (result == null) {
            result = Sets.mutable.empty();
            // The outer store is a concurrent map, so lookups from unsynchronized readers such as
            // hasChanges see whole entries.
            this.removedKeys.put(rev, result);
        }
        return result;
    }

    
    /**
     * Drops all three stores for the revision without applying anything; unlike applyChanges, the
     * clear mark goes without touching the backing map.
     */
    private void removeAllChanges(Revision rev)
    {
        if (valueChanges != null) {
            valueChanges.remove(rev);
        }
        if (removedKeys != null) {
            removedKeys.remove(rev);
        }
        if (clearedRevisions != null) {
            clearedRevisions.remove(rev);
        }
    }
    
    /**
     * perform the changes stored in this change manager (for the given revision) on the surrounding map
     * @param map the map the changes are to be performed on
     */
    private void applyChanges(AbstractPersistentMap map, Revision rev)
    {
        // The clear reaches the backing map first, so puts recorded after the clear in this
        // revision survive it. Puts and removals may run in either order, because applyPut and
        // applyRemove keep a key out of one store when adding it to the other.
        if (clearedRevisions != null) {
            // remove() both tests and consumes the mark, so the mark for rev is gone after this
            // write.
            boolean wasClear = clearedRevisions.remove(rev);
            if (wasClear) {
               map.backingClear();
            }
        }
        
        // Each store is taken out with remove(), so what is written is also dropped from this
        // manager.
        Map<Object, Object> valueChanges = this.valueChanges == null ? null : this.valueChanges.remove(rev);
        // A missing store or revision skips its step, so a revision with only a clear mark just
        // clears the backing map.
        if (valueChanges != null) {
            for (Map.Entry<Object, Object> entry : valueChanges.entrySet()) {
                Object value =  entry.getValue();
                // Null values are held as PersistentMapChangeManager.nullMarker in the change maps
                // and turned back into null before reaching the backing map.
                map.backingPut(entry.getKey(), value == PersistentMapChangeManager.nullMarker ? null : value);
            }
        }
        
        Set<Object> removedKeys = this.removedKeys == null ? null : this.removedKeys.remove(rev);
        if (removedKeys != null) {
            for (Object key : removedKeys) {
                 // Every key in the set is removed from the backing map, whether or not it was
                 // there before.
                 map.backingRemove(key);
            }
        }
    }
    
    
    /**
     * discard the changes stored in this change manager without applying them on the surrounding map
     */
    abstract void discardChanges(Revision rev);
    
    
    
    
    /**
     * Reads for a revision are left to the subclass, which can combine its own state with
     * getValueChanges, getRemovedKeys and isCleared.
     */
    abstract <K,V> boolean containsKey(Revision rev, AbstractPersistentMap<K,V> map, K key);
    
    abstract <K,V> V getValue(Revision rev, AbstractPersistentMap<K,V> map, K key);
    
    abstract <K,V> Iterator<Map.Entry<K,V>> entryIterator(Revision rev, AbstractPersistentMap<K,V> map);
    
    abstract <K,V> int size(Revision rev, AbstractPersistentMap<K,V> map);

}
