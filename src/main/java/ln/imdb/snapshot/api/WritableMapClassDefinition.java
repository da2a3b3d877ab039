/*
 * Creates writable map instances in a snapshot from key and value types, either with a given
 * instance id or a new one.
 */
package ln.imdb.snapshot.api;

import ln.base_data.num.Int32;

public interface WritableMapClassDefinition extends LucaNetCollectionClassDefinition {
    WritableMapInstance createSnapshotInstance(Int32 instanceId, Type keyType, Type valueType);

    WritableMapInstance createNewSnapshotInstance(Type keyType, Type valueType);
}
