/*
 * Creates map instances from key and value types, either with a fresh id or with a given one.
 */
package ln.imdb.snapshot.api;

import ln.base_data.num.Int32;

public interface MapClassDefinition extends CollectionClassDefinition {

    MapInstance createNewSnapshotInstance(Type keyType, Type valueType);

    MapInstance createSnapshotInstance(Int32 id, Type keyType, Type valueType);
}
