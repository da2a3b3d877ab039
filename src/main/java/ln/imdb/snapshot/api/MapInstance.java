/*
 * Map instance usable as a java.util.Map, which also reports its own generic value type.
 */
package ln.imdb.snapshot.api;

import java.util.Map;

public interface MapInstance extends CollectionInstance, Map<Object, Object> {

    Type getGenericValueType();

}
