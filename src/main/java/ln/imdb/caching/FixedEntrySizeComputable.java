/*
 * Computable base for entries that all take the same size, given at construction; the per-value
 * size is reported as -1 and callers get the fixed size.
 */
package ln.imdb.caching;

public abstract class FixedEntrySizeComputable<K extends CacheKey, V> implements Computable<K, V> {

	private final long entrySize;

	protected FixedEntrySizeComputable(long entrySize) {
		this.entrySize = entrySize;
		if (entrySize < 0) {
			throw new IllegalStateException("The size of one entry has to be greater than 0!");
		}
	}

	@Override
	public final long getEntrySizeInByte(V v) {
		return -1;
	}

	@Override
	public final long getEntrySizeInByte() {
		return entrySize;
	}
}
