/*
 * Keeps each revision's changes to a persistent map on top of its backing map, so every revision
 * reads its own view without writing to the backing data. Writes through doPut, doRemove and
 * doClear first call ensureRevision, which seeds a newly seen revision with the value changes,
 * removed keys, cleared mark and size delta of the nearest known revision at or before its base
 * revision. Reads pick the latest known revision not newer than the one asked for and layer its
 * changes over the backing map, or read the backing map alone when no such revision exists. The
 * four change collections are created lazily on first use.
 */
package ln.imdb.persistent.maps;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_util.IteratorUtil;
import ln.imdb.Revision;

import org.eclipse.collections.impl.factory.Sets;
import org.jetbrains.annotations.Nullable;

class RevisionChangeManager extends AbstractMapChanges
{
    
    
    // map <rev, changes>: store the new values in every modified revision
    @Nullable
    private Map<Revision, Map<Object,Object>> cumulativeValueChanges; 
    
    
    // map <rev, key>: store the removed keys for every modified revision
    @Nullable
    private Map<Revision, Set<Object>> cumulativeRemovedKeys; 
    
    // map <rev, change> set of modified revisions in which the map was cleared
    @Nullable
    private Set<Revision> cumulativeClearedRevisions;
    
    // size difference to the backing map for every modified revision
    @Nullable
    private Map<Revision, Integer> sizeDeltas;
    
    /**
     * Sorted by the TreeSet ordering of Revision; floor lookups on it choose both the revision to
     * copy from on a first write and the revision whose changes a read uses.
     */
    private final NavigableSet<Revision> knownRevisions = Collections.synchronizedNavigableSet(new TreeSet());
    
    
    /**
     * Only the call that actually adds rev copies state, so later writes to the same revision keep
     * accumulating instead of being reseeded. If no known revision lies at or before rev's base
     * revision, rev starts with no changes.
     */
    private void ensureRevision(Revision rev, AbstractPersistentMap map) 
    {
        if (this.knownRevisions.add(rev)) 
        {
            // the revision was added newly -> determine the revision from which the state has to be copied
            Revision baseRev = knownRevisions.floor(rev.getBaseRevision());
            if (baseRev != null) {
                // Each copy step does nothing when the base revision has no entry of that kind, so
                // rev inherits only what the base actually changed.
                copyValues(rev, baseRev, map);
                copyRemovedKeys(rev, baseRev);
                copyCleared(rev, baseRev);
                copySizeDelta(rev, baseRev);
            }      
        }
    }
    
    /**
     * Copies the base revision's key-to-value changes into the map returned by
     * getInitialChangeMap(1) and files it under rev; nothing is stored when the base has no value
     * changes.
     */
    private void copyValues(Revision rev, Revision baseRev, AbstractPersistentMap map)
    {
        if (cumulativeValueChanges != null) {
            Map<Object, Object> modified = cumulativeValueChanges.get(baseRev);
            if (modified != null) {
                Map<Object, Object> values = map.getInitialChangeMap(1);
                this.cumulativeValueChanges.put(rev, values);
                values.putAll(modified);
            }
        }
    }
    
    
    /**
     * Copies the base's removed keys into a new Eclipse Collections mutable set under rev, so
     * removals recorded later for rev go into that set and not into the base's.
     */
    private void copyRemovedKeys(Revision rev, Revision baseRev)
    {
        if (cumulativeRemovedKeys != null) {
            Set<Object> modified = this.cumulativeRemovedKeys.get(baseRev);
            if (modified != null) {
                Set<Object> removed = Sets.mutable.empty();
                this.cumulativeRemovedKeys.put(rev, removed);
                removed.addAll(modified);
            }
        }
    }
    
    
    /**
     * The cleared mark is a per-revision flag, inherited only when the base revision carries it.
     */
    private void copyCleared(Revision rev, Revision baseRev)
    {
        if (cumulativeClearedRevisions != null && cumulativeClearedRevisions.contains(baseRev)) {
            this.cumulativeClearedRevisions.add(rev);
        }
    }
    
    /**
     * Integer values are immutable, so reusing the base's boxed delta is enough; later increments
     * put a new value under rev only.
     */
    private void copySizeDelta(Revision rev, Revision baseRev)
    {
        if (sizeDeltas != null) {
            Integer delta = sizeDeltas.get(baseRev);
            if (delta != null) {
                sizeDeltas.put(rev, delta);
            }
        }
    }
    
    
    /**
     * Drops all state for rev and forgets it, so reads for rev then fall back through floor to an
     * older known revision, or to the backing map when none is left.
     */
    @Override
    void discardChanges(Revision rev)
    {
        if (cumulativeValueChanges != null) cumulativeValueChanges.remove(rev);
        if (cumulativeRemovedKeys != null) this.cumulativeRemovedKeys.remove(rev);
        if (cumulativeClearedRevisions != null) this.cumulativeClearedRevisions.remove(rev);
        if (sizeDeltas != null) this.sizeDeltas.remove(rev);
        this.knownRevisions.remove(rev);
    }
    
    
    /**
     * The caller's containsKey says whether the key is already visible in this revision; only a
     * put of a new key grows the size delta. Example: backing size 3, a put of a new key gives
     * delta 1 and size 4, and overwriting that key leaves 4.
     */
    @Override
    void doPut(Revision rev, Object key, Object value, AbstractPersistentMap map, boolean containsKey)
    {
        ensureRevision(rev, map);
        
        Set<Object> removedKeys = this.cumulativeRemovedKeys != null ? this.cumulativeRemovedKeys.get(rev) : null;
        // Taking a re-added key out of the removed set keeps a key from being both changed and
        // removed in one revision; an emptied set is dropped so it reads as no removals.
        if (removedKeys != null && removedKeys.contains(key)) {
            removedKeys.remove(key);
            if (removedKeys.isEmpty()) {
                this.cumulativeRemovedKeys.remove(rev);
            }
        }
        
        if (cumulativeValueChanges == null) {
            cumulativeValueChanges = new ConcurrentHashMap(1);
        }
        Map<Object, Object> valueChanges = cumulativeValueChanges.get(rev);
        if (valueChanges == null) {
            valueChanges = map.getInitialChangeMap(1);
            this.cumulativeValueChanges.put(rev, valueChanges);
        }
        valueChanges.put(key, value);
        
        if (!containsKey) {
            incrementDelta(rev);
        }
    }
    
    /**
     * Mirror of doPut: the key leaves the value changes and joins the removed keys, and the delta
     * drops only when the caller reports the key as present. Example: backing size 3 with the key
     * present, a remove gives delta -1 and size 2; removing it again with containsKey false keeps
     * 2.
     */
    @Override
    void doRemove(Revision rev, Object key, AbstractPersistentMap map, boolean containsKey)
    {
        ensureRevision(rev, map);
        
        Map<Object, Object> valueChanges = this.cumulativeValueChanges != null ? this.cumulativeValueChanges.get(rev) : null;
        // An emptied change map is dropped so lookups treat the revision as having no value
        // changes.
        if (valueChanges != null && valueChanges.containsKey(key)) {
           valueChanges.remove(key);
           if (valueChanges.isEmpty()) {
               this.cumulativeValueChanges.remove(rev);
           }
        }
        
        if (this.cumulativeRemovedKeys == null) {
            this.cumulativeRemovedKeys = new ConcurrentHashMap(1);
        }
        Set<Object> set = this.cumulativeRemovedKeys.get(rev);
        if (set == null) {
            set = Sets.mutable.empty();
            this.cumulativeRemovedKeys.put(rev, set);
        }
        set.add(key);
        
        if (containsKey) {
            decrementDelta(rev);
        }
    }
    
    /**
     * After a clear, the revision's earlier puts, removals and size delta no longer count, so they
     * are dropped; the cleared mark hides the whole backing map and size restarts from 0, with
     * later puts adding on top.
     */
    @Override
    void doClear(Revision rev, AbstractPersistentMap map)
    {
        ensureRevision(rev, map);
        if (this.cumulativeValueChanges != null) {
            this.cumulativeValueChanges.remove(rev);
        }
        if (this.cumulativeRemovedKeys != null) {
            this.cumulativeRemovedKeys.remove(rev);
        }
        if (cumulativeClearedRevisions == null) {
            cumulativeClearedRevisions = Collections.synchronizedSet(new HashSet());
        }
        cumulativeClearedRevisions.add(rev);
        if (sizeDeltas != null) {
            sizeDeltas.remove(rev);
        }
    }
    
    /**
     * A missing entry counts as 0, so the first call stores 1 and an existing delta of 2 becomes
     * 3.
     */
    private void incrementDelta(Revision rev)
    {
        if (sizeDeltas == null) {
            this.sizeDeltas = new ConcurrentHashMap(1);
            sizeDeltas.put(rev, 1);
        }
        else {
            Integer currentVal = sizeDeltas.get(rev);
            sizeDeltas.put(rev, currentVal ==null? 1 : currentVal.intValue() + 1);
        }
    }
    
    /**
     * As incrementDelta in the other direction: a missing entry counts as 0, so the first call
     * stores -1.
     */
    private void decrementDelta(Revision rev)
    {
        if (sizeDeltas == null) {
            this.sizeDeltas = new ConcurrentHashMap(1);
            sizeDeltas.put(rev, -1);
        }
        else {
            Integer currentVal = sizeDeltas.get(rev);
            sizeDeltas.put(rev, currentVal ==null? -1 : currentVal.intValue() - 1);
        }
    }
    
    
    
    /**
     * Checks in order of precedence: a changed value means present, a removed key means absent, a
     * cleared revision hides all backing keys, and only then is the backing map asked. Example:
     * after a clear and a put of k, k is found among the changes before the cleared check.
     */
    @Override
    <K,V> boolean containsKey(Revision rev, AbstractPersistentMap<K,V> map, K key)
    {
        Revision baseRev = findBaseRevision(rev);
        if (baseRev == null) {
            return map.backingContainsKey(key);
        }
        
        Map<Object, Object> changes = this.cumulativeValueChanges != null ? cumulativeValueChanges.get(baseRev) : null;
        if (changes != null && changes.containsKey(key)) {
            return true;
        }
        Set<Object> removed = this.cumulativeRemovedKeys != null ? cumulativeRemovedKeys.get(baseRev) : null;
        if (removed != null && removed.contains(key)) {
            return false;
        }
        if (cumulativeClearedRevisions != null && cumulativeClearedRevisions.contains(baseRev)) {
            return false;
        }
        return map.backingContainsKey(key);
    }

    
    
    /**
     * Same precedence as containsKey. A stored PersistentMapChangeManager.nullMarker comes back as
     * null, so a key mapped to null and an absent key both give null here; containsKey tells them
     * apart.
     */
    @Override
    <K,V> V getValue(Revision rev, AbstractPersistentMap<K,V> map, K key)
    {
        Revision baseRev = findBaseRevision(rev);
        if (baseRev == null) {
            return map.backingGet(key);
        }
        Map<Object, Object> changes = this.cumulativeValueChanges != null ? cumulativeValueChanges.get(baseRev) : null;
        if (changes != null && changes.containsKey(key)) {
            Object value = changes.get(key);
            return value == PersistentMapChangeManager.nullMarker ? null : (V)value;
        }
        Set<Object> removed = this.cumulativeRemovedKeys != null ? cumulativeRemovedKeys.get(baseRev) : null;
        if (removed != null && removed.contains(key)) {
            return null;
        }
        if (cumulativeClearedRevisions != null && cumulativeClearedRevisions.contains(baseRev)) {
            return null;
        }
        return (V)map.backingGet(key);
    }
    

    
    
    /**
     * Yields the backing entries whose keys were neither changed nor removed in the revision, then
     * the revision's changed entries; a cleared revision skips the backing map entirely.
     */
    @Override
    <K,V> Iterator<Map.Entry<K,V>> entryIterator(Revision rev, AbstractPersistentMap<K,V> map)
    {
        Revision baseRev = findBaseRevision(rev);
        if (baseRev == null) {
            return map.backingEntrySet().iterator();
        }
        
        Iterator<Map.Entry<K,V>> baseIt = null;
        if (cumulativeClearedRevisions != null && cumulativeClearedRevisions.contains(baseRev)) {
            baseIt = IteratorUtil.getEmptyIterator(); // the map was cleared, so no backing entries are visible
        }
        else {
            baseIt = map.backingEntrySet().iterator();
        }
        
        // The removed-key set is created and stored for the revision when missing, so keys removed
        // through the iterator land in the same set that containsKey and getValue read.
        if (cumulativeRemovedKeys == null) {
            cumulativeRemovedKeys = new ConcurrentHashMap(1);
        }
        Set<Object> removedKeys = cumulativeRemovedKeys.get(baseRev);
        if (removedKeys == null) {
            removedKeys = Sets.mutable.empty();
            cumulativeRemovedKeys.put(baseRev, removedKeys);
        }
        
        Map<Object,Object> valueChanges = this.cumulativeValueChanges == null ? null : this.cumulativeValueChanges.get(baseRev);
        Iterator<Map.Entry<Object,Object>> changedIt = valueChanges == null ? IteratorUtil.getEmptyIterator() : valueChanges.entrySet().iterator();
        
        // The change map's own key set is passed, so removals made through changedIt show up in
        // changedKeys too.
        return new MergeNewKeysIterator(
                baseIt, changedIt, 
                valueChanges == null ? Sets.mutable.empty() : valueChanges.keySet(), 
                removedKeys, 
                map, 
                rev);
    }
    
    
    /**
     * Example: backing size 5 with delta -1 gives 4; a cleared revision with two new keys put
     * since gives 0 + 2 = 2.
     */
    @Override
    <K,V> int size(Revision rev, AbstractPersistentMap<K,V> map)
    {
        Revision baseRev = findBaseRevision(rev);
        if (baseRev == null) {
            return map.backingSize();
        }
        boolean isCleared = cumulativeClearedRevisions != null && cumulativeClearedRevisions.contains(baseRev);
        Integer delta = this.sizeDeltas == null ? null : this.sizeDeltas.get(baseRev);
        return (isCleared ? 0 : map.backingSize()) + (delta != null ? delta.intValue() : 0);
    }
    
    
    // the latest known revision not newer than the given one
    @Nullable
    private Revision findBaseRevision(Revision rev)
    {
        return knownRevisions.floor(rev);
    }
    
    
    /**
     * Merges backing entries with a revision's changed entries; remove updates the manager's
     * removed keys, change map and size delta instead of the backing map.
     */
    private final class MergeNewKeysIterator<K,V> implements Iterator<Map.Entry<K,V>> {
        
        private final Iterator<Map.Entry<K, V>> baseEntries;
        private final Iterator<Map.Entry<Object, Object>> changedEntries;
        private final Set<Object> changedKeys;
        private final Set<Object> removedKeys;
        private final AbstractPersistentMap baseMap;
        private final Revision revision;
        
        /**
         * nextEntry buffers the entry found by hasNext so repeated hasNext calls skip nothing;
         * lastEntry is the entry that remove acts on.
         */
        private Map.Entry<K,V> nextEntry;
        private Map.Entry<K,V> lastEntry;
        
        
        private MergeNewKeysIterator(
                Iterator<Map.Entry<K,V>> baseIt, 
                Iterator<Map.Entry<Object, Object>> changedIt, 
                Set<Object> changedKeys, 
                Set<Object> removedKeys,
                AbstractPersistentMap baseMap,
                Revision rev) 
        {
            this.baseEntries = baseIt;
            this.changedKeys = changedKeys;
            this.changedEntries = changedIt; 
            this.removedKeys = removedKeys;
            this.baseMap = baseMap;
            this.revision = rev;
        }
        
        @Override
        public boolean hasNext()
        {
            // An entry already buffered is reported again without advancing either iterator.
            if (nextEntry != null) return true;
            
            while (baseEntries.hasNext()) {
                Map.Entry<K,V> entry = baseEntries.next();
                if (!changedKeys.contains(entry.getKey()) && !removedKeys.contains(entry.getKey())) {
                    nextEntry = entry;
                    return true;
                }
            }
            
            // Changed entries come only after the backing iterator is exhausted, one per hasNext
            // call.
            if (changedEntries.hasNext()) {
                nextEntry = (Map.Entry<K,V>)changedEntries.next();
                return true;
            }
            
            return false;
        }

        @Override
        public Map.Entry<K,V> next()
        {
            if (!hasNext()) throw new NoSuchElementException();
            lastEntry = nextEntry;
            // Clearing the buffer makes the next hasNext call look for a fresh entry.
            nextEntry = null;
            return lastEntry;
        }

        @Override
        public void remove()
        {
            if (lastEntry == null) throw new IllegalStateException("call next() before calling remove()!");
            Object key = lastEntry.getKey();
            
            // The presence check runs before the key is added to removedKeys; afterwards
            // containsKey would report it absent and the size would not shrink.
            if (containsKey(this.revision, this.baseMap, key)) {
                decrementDelta(this.revision);
            }
            
            // hasNext never returns a changed key from the backing iterator, so such an entry came
            // from changedEntries and is removed there; it is still recorded as removed, so a
            // backing entry of the key stays hidden.
            if (changedKeys.contains(key)) {
               changedEntries.remove();
               removedKeys.add(key);
            }
            else {
               removedKeys.add(key);
               assert (
                  cumulativeRemovedKeys != null && cumulativeRemovedKeys.getOrDefault(revision, Collections.emptySet()).contains(key))
                  : "inconsistency after remove on MergeNewKeysIterator";
            }
            lastEntry = null; // allow only 1 consecutive remove
        }
    }
}
