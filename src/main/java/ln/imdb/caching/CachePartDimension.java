package ln.imdb.caching;

/**
 * A dimension that is used for cache.
 */
public interface CachePartDimension<T extends CachePartIdentifier> {

}
