package ln.imdb.caching;

import ln.imdb.Revision;

public interface Computable<K extends CacheKey, V> {

	/**
	 * Computes the value for the given key.
	 *
	 * @param key       the key used to identify the cached object
	 * @param immutable the db in {@link Revision} this method is allowed to read from
	 * @return object that was calculated
	 */
	V compute(K key, Revision immutable);

	/**
	 * Size used for every entry; FixedEntrySizeComputable returns -1 from the per-value form.
	 */
	long getEntrySizeInByte();

	long getEntrySizeInByte(V v);
}
