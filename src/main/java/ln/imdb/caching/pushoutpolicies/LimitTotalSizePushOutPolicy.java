/*
 * Supplies a cache push-out policy whose byte limit is fixed at construction and returned
 * unchanged by getMaximumSizeInBytes.
 */
package ln.imdb.caching.pushoutpolicies;

public class LimitTotalSizePushOutPolicy implements CachePushOutPolicy {

	private final long maximumSizeInBytes;

	public LimitTotalSizePushOutPolicy(long maximumSizeInBytes) {
		this.maximumSizeInBytes = maximumSizeInBytes;
	}

	@Override
	public long getMaximumSizeInBytes() {
		return maximumSizeInBytes;
	}

	@Override
	public String toString() {
		return "Limit to " + maximumSizeInBytes + " total values Pushout Policy";
	}
}
