/*
 * Creates set instances from an element type, either with a fresh id or with a given one.
 */
package ln.imdb.snapshot.api;

import ln.base_data.num.Int32;

public interface SetClassDefinition extends CollectionClassDefinition {

    SetInstance createNewSnapshotInstance(Type elementType);

    SetInstance createSnapshotInstance(Int32 id, Type elementType);

}
