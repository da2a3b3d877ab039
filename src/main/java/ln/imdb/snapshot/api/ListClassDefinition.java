/*
 * Creates list instances from an element type, either with a fresh id or with a given one.
 */
package ln.imdb.snapshot.api;

import ln.base_data.num.Int32;

public interface ListClassDefinition extends CollectionClassDefinition {

    ListInstance createNewSnapshotInstance(Type elementType);

    ListInstance createSnapshotInstance(Int32 id, Type elementType);

}
