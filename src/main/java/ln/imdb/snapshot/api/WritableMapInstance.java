/*
 * A snapshot map instance that also exposes its value type.
 */
package ln.imdb.snapshot.api;

import com.lucanet.base.collection.map.WMap;

public interface WritableMapInstance extends LucaNetCollectionInstance, WMap<Object, Object> {
    Type getGenericValueType();
}
