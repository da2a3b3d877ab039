package ln.imdb.caching.pushoutpolicies;

/**
 * This interface is used to determine when values should be pushed out of the cache.
 */
public interface CachePushOutPolicy {

	/**
	 * The default cache pushout is the {@link NoPushOutPolicy}
	 */
	public static final CachePushOutPolicy DEFAULT = new NoPushOutPolicy();

	/**
	 * Byte limit for the cache; NoPushOutPolicy returns Long.MAX_VALUE, so it sets no limit.
	 */
	public abstract long getMaximumSizeInBytes();

}
