package ln.imdb.caching;

/**
 * Identifies one part of the cache within a {@link CachePartDimension}.
 */
public interface CachePartIdentifier {
}
