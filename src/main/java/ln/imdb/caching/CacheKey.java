package ln.imdb.caching;

import java.util.List;

/**
 * The filled path selects nested cache parts level by level, so every key stored in one cache
 * needs the same number of identifiers.
 */
public interface CacheKey {
	/**
	 * A cache key is composed of multiple levels, each level is one {@link CachePartDimension}. To cache a value
	 * using this key, this method has to provide the exact {@link CachePartIdentifier} from each dimension.
	 *
	 * @param cachePartIdentifierPath the cache part identifiers in the exact same order as {@link #getCachePartDimensions()}
	 */
	void fillCachePartIdentifierPath(List<CachePartIdentifier> cachePartIdentifierPath);

	/**
	 * This returns the specific cache part dimensions that are relevant for this key.
	 *
	 * @return the cache part dimensions of this key
	 */
	List<CachePartDimension> getCachePartDimensions();

	/**
	 * Normally this method call forwards to the clone() implementation but is needed because clone is a protected method
	 *
	 * @return a clone of the key
	 */
	CacheKey cloneKey();
}
