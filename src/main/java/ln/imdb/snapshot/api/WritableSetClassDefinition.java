/*
 * Creates writable set instances in a snapshot from an element type, with a new or a given
 * instance id.
 */
package ln.imdb.snapshot.api;

import ln.base_data.num.Int32;

public interface WritableSetClassDefinition extends LucaNetCollectionClassDefinition {
    WritableSetInstance createNewSnapshotInstance(Type genericType);

    WritableSetInstance createSnapshotInstance(Int32 instanceId, Type genericType);
}
