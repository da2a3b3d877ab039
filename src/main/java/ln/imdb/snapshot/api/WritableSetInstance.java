/*
 * A snapshot set instance usable as a writable set of objects.
 */
package ln.imdb.snapshot.api;

import com.lucanet.base.collection.set.WSet;

public interface WritableSetInstance extends LucaNetCollectionInstance, WSet<Object> {
}
