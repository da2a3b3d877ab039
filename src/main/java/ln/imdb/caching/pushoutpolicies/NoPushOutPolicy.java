/*
 * Cache push-out policy reporting the largest long as its byte limit; CachePushOutPolicy uses it
 * as DEFAULT.
 */
package ln.imdb.caching.pushoutpolicies;

public class NoPushOutPolicy implements CachePushOutPolicy {

	@Override
	public long getMaximumSizeInBytes() {
		return Long.MAX_VALUE;
	}

	@Override
	public String toString() {
		return "No Cache Values Pushout Policy";
	}
}
