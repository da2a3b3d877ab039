package ln.imdb.caching;

/**
 * Marker interface for cache stores
 * @param <K>
 * @param <V>
 */
interface CacheStore<K extends CacheKey, V> {
}
