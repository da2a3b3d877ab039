/*
 * Creates writable list instances from an element type, with a fresh id or with a given one.
 */
package ln.imdb.snapshot.api;

import ln.base_data.num.Int32;

public interface WritableListClassDefinition extends LucaNetCollectionClassDefinition{

    WritableListInstance createNewSnapshotInstance(Type elementType);

    WritableListInstance createSnapshotInstance(Int32 id, Type elementType);

}
