package ln.imdb.caching;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.collections.impl.map.mutable.ConcurrentHashMap;

/**
 * holds the cached values of one cache part
 *
 * @param <K>
 * @param <V>
 */
public final class ValueCachePart<K extends CacheKey, V> implements CacheStore<K, V> {

    private final Map<K, V> entries
            = new ConcurrentHashMap<>(); // thread-safe requirement


    @Override
    public String toString() {
        if (entries.isEmpty()) {
            return "empty";
        }

        return entries.size() + " values.";
    }


    /**
     * Uses any one key, relying on all keys in a part sharing the same identifier path; an empty
     * part leaves the list unchanged.
     */
    void fillIdentifierPath(List<CachePartIdentifier> identifierPath) {
        Iterator<K> iterator = entries.keySet().iterator();
        if (iterator.hasNext()) {
            K key = iterator.next();
            key.fillCachePartIdentifierPath(identifierPath);
        }
    }


    Collection<V> values() {
        return entries.values();
    }


    V get(K key) {
        return entries.get(key);
    }


    V put(K key, V value) {
        // Stored under a clone so later changes to the caller's key cannot corrupt the map.
        return entries.put((K) key.cloneKey(), value);
    }


    int size() {
        return entries.size();
    }


    /**
     * puts all entries of the given part into the current part, overriding entries of this part
     */
    void putAll(ValueCachePart<K, V> mergeFrom) {
        entries.putAll(mergeFrom.entries);
    }



    /**
     * removes every other entry from the cache
     */
    boolean removeEveryOther(boolean removeEveryOther) {
        // Toggles per entry. Example: flag true with three entries removes the first and third and
        // returns false, continuing the pattern in the next part.
        final Iterator<Map.Entry<K, V>> vit = entries.entrySet().iterator();
        while (vit.hasNext()) {
            vit.next();
            if (removeEveryOther) {
                vit.remove();
            }
            removeEveryOther = !removeEveryOther;
        }
        return removeEveryOther;
    }

}
