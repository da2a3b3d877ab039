/*
 * Caches swapped field values in memory per revision, keyed by persistent object and field index,
 * while subclasses do the real reading and writing. read serves cache hits directly and on a miss
 * calls readSwapData, caching any non-null result. write only fills the cache. swapToDisc pushes
 * one revision's cached entries through writeSwapData, and clearRevision drops that revision's
 * cache.
 */
package ln.imdb;

import java.util.Map;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;

import org.eclipse.collections.impl.map.mutable.ConcurrentHashMap;

abstract class AbstractSwapSpaceManager implements SwapSpaceManager {

	private final Map<Revision, Map<SwapKey, Data>> swapData = new ConcurrentHashMap<>();

	@Override
	public final Data read(DefaultPersistentObject object, int fieldIndex, Revision revision) {
		SwapKey swapKey = new SwapKey(object, fieldIndex);
		Map<SwapKey, Data> dataMap = swapData.get(revision);
		// A null from readSwapData is not cached, so every later read of that key calls
		// readSwapData again.
		if (dataMap == null || !dataMap.containsKey(swapKey)) {
			if (dataMap == null) {
				// a map another thread put in between is kept
				dataMap = swapData.computeIfAbsent(revision, key -> new ConcurrentHashMap<>());
			}
			// Two threads missing the same key at once may both read it. The later put simply
			// replaces the earlier value.
			Data data = readSwapData(fieldIndex, swapKey.object, revision);
			if (data != null) {
				dataMap.put(swapKey, data);
			}
			return data;
		}
		return dataMap.get(swapKey);
	}

	@Override
	public final void write(DefaultPersistentObject object, int index, Data data, Revision revision) {
		if (data == null) {
			// Null is rejected here because a null value can never be stored in the cache map.
			throw new IllegalStateException("Data must not be null");
		}
		SwapKey swapKey = new SwapKey(object, index);
		Map<SwapKey, Data> dataMap = swapData.get(revision);
		if (dataMap == null) {
			dataMap = swapData.computeIfAbsent(revision, key -> new ConcurrentHashMap<>());
		}
		dataMap.put(swapKey, data);
	}

	@Override
	public boolean swapToDisc(Revision revision) throws DatabaseException {
		Map<SwapKey, Data> dataMap = swapData.get(revision);
		if (dataMap != null) {
			for (Map.Entry<SwapKey, Data> entry : dataMap.entrySet()) {
				writeSwapData(entry.getKey().index, entry.getKey().object, entry.getValue(), revision);
			}
			// Cached entries stay in memory after writing. The result is true only if the revision
			// had at least one entry, and false with no map at all.
			return !dataMap.isEmpty();
		}
		return false;
	}

	@Override
	public void clearRevision(Revision revision) {
		swapData.remove(revision);
	}

	protected abstract void writeSwapData(int index, DefaultPersistentObject object, Data data, Revision revision) throws DatabaseException;

	protected abstract Data readSwapData(int fieldIndex, DefaultPersistentObject object, Revision revision);


	private static final class SwapKey {
		private final DefaultPersistentObject object;
		private final int index;

		private SwapKey(DefaultPersistentObject object, int index) {
			this.object = object;
			this.index = index;
		}

		@Override
		public String toString() {
			return object._ln_getLNID() + ":" + index;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof SwapKey)) {
				return false;
			}
			final SwapKey otherKey = (SwapKey) obj;
			// Keys match only when both the index and the object compare equal.
			return index == otherKey.index && object.equals(otherKey.object);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			// Combines the object's hash and the index, matching equals: object hash 5 and index 2
			// give 31 * 5 + 2 = 157.
			return prime * object.hashCode() + index;
		}
	}
}
