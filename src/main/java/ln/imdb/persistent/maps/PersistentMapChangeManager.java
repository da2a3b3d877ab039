/*
 * Keeps the per-transaction state of persistent maps and writes and replays their log records. A
 * map new in the transaction is read and written directly through its backing map. Any other map
 * gets an AbstractMapChanges record, created on its first write, that answers queries for the
 * transaction's revision. fillLog writes either the revision's puts and removals or the full entry
 * list. apply reads the same layout back into the backing map, finishing references to objects not
 * yet loaded through ObjectLoader callbacks.
 */
package ln.imdb.persistent.maps;

import com.lucanet.base.sugar.Checks;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_util.Util;
import ln.imdb.Revision;
import ln.imdb.persistent.AbstractChangeManager;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.SingleReferencedPersistentObject;
import ln.imdb.serialize.ObjectLoader;
import ln.imdb.serialize.ReadLogHandler;
import ln.imdb.serialize.SerializeMetaData;
import ln.imdb.serialize.WriteLogHandler;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.NotNull;

public class PersistentMapChangeManager extends AbstractChangeManager<AbstractPersistentMap, AbstractMapChanges> {

	/**
	 * Stands for a null value inside a change record, so a key mapped to null stays distinct from
	 * a missing key; fillLog and EntryWrapper turn it back into null.
	 */
	static final Object nullMarker = new Object();

	/**
	 * There are two formats. Delta: a cleared flag, the put count, the remove count, the
	 * key/value pairs, then the removed keys. Otherwise: the entry count, then every current
	 * entry.
	 */
	@Override public void fillLog(AbstractPersistentMap map, WriteLogHandler wh, boolean delta) throws IOException {
		if (delta){
			// In delta mode a map must have recorded changes, or this fails.
			AbstractMapChanges changes = Checks.checkStateNotNull(getChanges(map), "no changes found");
			Revision rev = wh.getRevision();
			wh.writeBoolean(changes.isCleared(rev));
			Map<Object,Object> putChanges = changes.getValueChanges(rev);
			Set<Object> removedKeys = changes.getRemovedKeys(rev);

			wh.writeInteger(putChanges.size());
			wh.writeInteger(removedKeys.size());

			for (Map.Entry<Object,Object> e : putChanges.entrySet()){
				wh.writeObject(e.getKey(), map);
				wh.writeObject(e.getValue() == nullMarker ? null : e.getValue(), map);
			}
			for (Object k : removedKeys){
				wh.writeObject(k, map);
			}
		} else {
			Collection<Map.Entry<Object,Object>> entries;
			// A WeakHashMap can drop entries at any time, so its entries are first copied into a
			// list, and the count written then matches the entries that follow.
			if (map instanceof PersistentWeakHashMap){
				List<Map.Entry<Object,Object>> toStore = new ArrayList<>(map.size());
				//noinspection unchecked
				for (Map.Entry<Object,Object> e : (Set<Map.Entry<Object,Object>>)entrySetFor(map, wh.getTransaction())){
					toStore.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue()));
				}
				entries = toStore;
			} else {
				entries = entrySetFor(map, wh.getTransaction());
			}
			wh.writeInteger(entries.size());
			for (Map.Entry<Object,Object> e : entries){
				wh.writeObject(e.getKey(), map);
				wh.writeObject(e.getValue(), map);
			}
		}
	}

	@Override public void apply(AbstractPersistentMap map, ReadLogHandler rh, boolean delta) throws IOException {
		int putCount;
		int removeCount = 0;

		if (delta){
			// A set cleared flag empties the backing map before this revision's puts and removals
			// are applied.
			if (rh.readBoolean()) map.backingClear();
			putCount = rh.readInteger();
			removeCount = rh.readInteger();
		} else {
			putCount = rh.readInteger();
			// A full record replaces the backing map with one sized to the entry count, or with
			// null when the count is 0.
			map.initBackingMap(putCount);
		}

		int i;

		// apply put changes
		for (i=0; i<putCount; i++){
			// read the key; a referenced key is resolved through the loader
			byte tag = rh.readMetaTag();
			Object pkey = null;
			PutLoader keyLoader = null;
			// A referenced key is handed to a PutLoader, which allows no pending reference; the
			// put happens once both key and value are known.
			if (SerializeMetaData.isReference(tag)){
				keyLoader = new PutLoader(map);
				rh.readPersistentObjectFromReference(false, keyLoader);
			} else {
				pkey = rh.readPrimitive(tag);
			}
			// read the value; a referenced value that is not loaded yet is registered as pending
			tag = rh.readMetaTag();
			if (SerializeMetaData.isReference(tag)){
				int valueLnid = rh.readInteger();
				// This lookup allows a pending result: null means the value is not loaded yet, so
				// a PendingPutLoader finishes the put when it is.
				Object value = rh.getLoadContext().getObject(valueLnid, true);
				if (value != null){
					if (keyLoader != null){
						keyLoader.loadValue(value);
					} else {
						// Primitive key with an already loaded value: the value gets this map as
						// owner if needed and is put at once.
						SingleReferencedPersistentObject.addOwnerInformationIfNecessary(value, map);
						map.backingPut(pkey, value);
					}
				} else {
					rh.getLoadContext().addPendingReference(valueLnid, new PendingPutLoader(keyLoader, map, pkey));
				}
			} else {
				Object val = rh.readPrimitive(tag);
				if (keyLoader != null){
					keyLoader.loadValue(val);
				} else {
					map.backingPut(pkey, val);
				}
			}
		}

		// apply remove changes
		for (i=0; i<removeCount; i++){
			byte tag = rh.readMetaTag();
			if (SerializeMetaData.isReference(tag)){
				int keyLnid = rh.readInteger();
				// Removal keys allow no pending lookup; a key not yet loaded is removed later by
				// PendingRemoveLoader.
				Object key = rh.getLoadContext().getObject(keyLnid, false);
				if (key != null){
					map.backingRemove(key);
				} else {
					rh.getLoadContext().addPendingReference(keyLnid, new PendingRemoveLoader(map));
				}
			} else {
				map.backingRemove(rh.readPrimitive(tag));
			}
		}
	}

	/**
	 * Collects one key and one value that may arrive in either order, and whichever of doLoad and
	 * loadValue runs second performs the backingPut. valueSet is kept apart from loadedValue
	 * because a primitive value may itself be null.
	 */
	private static class PutLoader extends ObjectLoader {

		private final AbstractPersistentMap owner;

		private Object loadedKey = null;
		private Object loadedValue = null;
		private boolean valueSet = false;

		PutLoader(AbstractPersistentMap owner){
			this.owner = owner;
		}

		@Override public void doLoad(Object loaded){
			loadedKey = loaded;
			if (valueSet){
				SingleReferencedPersistentObject.addOwnerInformationIfNecessary(loadedKey, owner);
				SingleReferencedPersistentObject.addOwnerInformationIfNecessary(loadedValue, owner);
				owner.backingPut(loadedKey, loadedValue);
			}
		}

		@Override public PersistentObject getOwner(){
			return owner;
		}

		@Override public boolean pendingReferencesAllowed(){
			return false;
		}

		void loadValue(Object value){
			valueSet = true;
			loadedValue = value;
			if (loadedKey != null){
				SingleReferencedPersistentObject.addOwnerInformationIfNecessary(loadedKey, owner);
				SingleReferencedPersistentObject.addOwnerInformationIfNecessary(loadedValue, owner);
				owner.backingPut(loadedKey, value);
			}
		}

	}

	/**
	 * Deferred value for one put: it goes to the key's PutLoader when the key was a reference,
	 * else it is put under the primitive key.
	 */
	private static final class PendingPutLoader extends ObjectLoader {

		private final PutLoader keyLoader;
		private final AbstractPersistentMap map;
		private final Object key;

		PendingPutLoader(PutLoader keyLoader, AbstractPersistentMap map, Object key){
			this.keyLoader = keyLoader;
			this.map = map;
			this.key = key;
		}

		@Override public void doLoad(Object loaded){
			if (keyLoader != null){
				keyLoader.loadValue(loaded);
			} else {
				map.backingPut(key, loaded);
			}
		}

		@Override public PersistentObject getOwner(){
			return map;
		}

		@Override public boolean pendingReferencesAllowed(){
			return true;
		}

	}

	/**
	 * Removes the key from the backing map once that key has been loaded.
	 */
	private static final class PendingRemoveLoader extends ObjectLoader {

		private final AbstractPersistentMap map;

		PendingRemoveLoader(AbstractPersistentMap map){
			this.map = map;
		}

		@Override public void doLoad(Object loaded){
			map.backingRemove(loaded);
		}

		@Override public PersistentObject getOwner(){
			return map;
		}

		@Override public boolean pendingReferencesAllowed(){
			return false;
		}

	}

	<K,V> V getValueFor(AbstractPersistentMap<K,V> map, K key, Transaction txn){
		AbstractMapChanges changes = getChanges(map);
		// Without a change record the backing map is current; otherwise the record answers for
		// this transaction's revision.
		return (changes == null ? map.backingGet(key) : changes.getValue(txn.getRevision(), map, key));
	}

	<K,V> V putValue(AbstractPersistentMap<K,V> map, K key, V value, Transaction txn){

		// A map created in this transaction is written straight to its backing map, with no change
		// recorded and no lock check.
		if (txn.isNewObject(map)) return map.backingPut(key, value);

		boolean contains = containsKeyFor(map, key, txn);

		V oldValue = contains ? getValueFor(map, key, txn) : null;

		// Putting a value equal to the current one for an existing key records nothing and takes
		// no lock: put(k, 1) when k already maps to 1 returns 1 and leaves the changes untouched.
		if (!contains || !Util.equals(oldValue, value)){
			AbstractMapChanges changes = getOrCreateChanges(map, txn);
			changes.putChange(txn.getRevision(), key, value == null ? nullMarker : value, map, contains);
			txn.checkLockAndRegisterChange(map, true);
		}

		return oldValue;
	}

	<K,V> boolean containsKeyFor(AbstractPersistentMap<K,V> map, K key, Transaction txn){
		AbstractMapChanges changes = getChanges(map);
		return (changes == null ? map.backingContainsKey(key) : changes.containsKey(txn.getRevision(), map, key));
	}

	<K,V> V removeValue(AbstractPersistentMap<K,V> map, K key, Transaction txn){

		if (txn.isNewObject(map)) return map.backingRemove(key);

		boolean isContained = containsKeyFor(map, key, txn);
		V oldValue = isContained ? getValueFor(map, key, txn) : null;
		if (isContained){
			AbstractMapChanges changes = getOrCreateChanges(map, txn);
			changes.recordRemoval(txn.getRevision(), (K) SerializeMetaData.getPersistentObject(key), map, true);
		}
		// Runs whether or not the key was present, passing false when it was absent, in which case
		// the result is null.
		txn.checkLockAndRegisterChange(map, isContained);
		return oldValue;
	}

	<K,V> Set<Map.Entry<K,V>> entrySetFor(AbstractPersistentMap<K,V> map, Transaction txn){
		if (txn.isNewObject(map)) return map.backingEntrySet();
		return new EntrySet<>(map, txn);
	}

	<K,V> void clearMap(AbstractPersistentMap<K,V> map, Transaction txn){
		if (txn.isNewObject(map)){
			map.backingClear();
		} else if (entrySetFor(map, txn).size() > 0){
			AbstractMapChanges changes = getOrCreateChanges(map, txn);
			changes.recordClear(txn.getRevision(), map);
			txn.checkLockAndRegisterChange(map, true);
		}
	}

	@NotNull private AbstractMapChanges getOrCreateChanges(AbstractPersistentMap map, Transaction txn){
		AbstractMapChanges changes = getChanges(map);
		// Change records are created on the first write to a map that is not new, and are
		// registered with the transaction through putChanges.
		if (changes == null){
			changes = new RevisionChangeManager();
			putChanges(map, changes, txn);
		}
		return changes;
	}

	/**
	 * Live view bound to one map and transaction: size and iteration look up the change record
	 * again on each call, and add and remove write through putValue and removeValue.
	 */
	private final class EntrySet<K,V> extends AbstractSet<Map.Entry<K,V>> {

		private final Transaction txn;
		private final AbstractPersistentMap<K,V> map;

		EntrySet(AbstractPersistentMap<K, V> map, Transaction txn){
			this.txn = txn;
			this.map = map;
		}

		@Override public Iterator<Map.Entry<K,V>> iterator(){
			AbstractMapChanges changes = PersistentMapChangeManager.this.getChanges(map);
			// The change record's iterator covers this revision's view; without a record the
			// committed backing entries are iterated.
			Iterator<Map.Entry<K,V>> entries = changes != null
				? changes.entryIterator(txn.getRevision(), map)
				: map.backingEntrySet().iterator();
			return new EntryIterator<>(map, entries, txn, changes);
		}

		@Override public int size(){
			AbstractMapChanges changes = PersistentMapChangeManager.this.getChanges(map);
			return changes != null ? changes.size(txn.getRevision(), map) : map.backingSize();
		}

		@Override public boolean add(Map.Entry<K,V> e){
			K key = e.getKey();
			V value = e.getValue();
			V oldValue = putValue(map, key, value, txn);
			// Reports a change only when the new value differs from the previous one, which is
			// null for a missing key.
			return !Util.equals(value, oldValue);
		}

		@Override public boolean remove(Object o){
			if (!(o instanceof Map.Entry)) return false;
			@SuppressWarnings("rawtypes") Map.Entry entry = (Map.Entry)o;
			Object key = entry.getKey();
			// An entry whose value differs from the key's current value is not contained, so
			// nothing is removed.
			boolean wasContained = containsKeyFor(map, (K)key, txn);
			if (wasContained && !Util.equals(getValueFor(map, (K)key, txn), entry.getValue())) return false;
			removeValue(map, (K)key, txn);
			return wasContained;
		}

	}

	private final class EntryIterator<K,V> implements Iterator<Map.Entry<K,V>> {

		private final Iterator<Map.Entry<K,V>> entries;
		private EntryWrapper current;

		private final Transaction txn;
		private final AbstractMapChanges changes;
		private final boolean hasRevisionChanges;
		private final AbstractPersistentMap<K, V> map;

		private EntryIterator(AbstractPersistentMap<K,V> map, Iterator<Map.Entry<K,V>> entries, Transaction txn, AbstractMapChanges changes){
			this.map = map;
			this.entries = entries;
			this.txn = txn;
			this.changes = changes;
			// Computed once when the iterator is made, and it decides how remove works for the
			// rest of the iteration.
			hasRevisionChanges = changes != null && changes.hasChanges(txn.getRevision());
		}

		@Override public boolean hasNext(){
			return entries.hasNext();
		}

		@Override public Map.Entry<K,V> next(){
			current = new EntryWrapper(entries.next());
			return current;
		}

		@Override public void remove(){
			WriteTransaction.current();
			// With revision changes the entry is dropped through the underlying iterator and
			// applyRemove; otherwise removeValue records the removal by key.
			if (hasRevisionChanges){
				entries.remove();
				changes.applyRemove(txn.getRevision(), current.getKey());
			} else {
				PersistentMapChangeManager.this.removeValue(map, current.getKey(), txn);
			}
			current = null;
		}

		private final class EntryWrapper extends AbstractMap.SimpleEntry<K,V> {

			private EntryWrapper(Map.Entry entry){
				// nullMarker is turned back into null, so callers never see the marker.
				super((K)entry.getKey(), entry.getValue() == nullMarker ? null : (V)entry.getValue());
			}

			@Override public V setValue(V value){
				// Writes through the change manager first, then updates this entry's own copy of
				// the value.
				PersistentMapChangeManager.this.putValue(map, getKey(), value, txn);
				return super.setValue(value);
			}

		}

	}

}
