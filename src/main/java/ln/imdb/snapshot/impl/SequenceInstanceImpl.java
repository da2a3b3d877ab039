/*
 * Base for collection instances that carry one element type alongside their id and class
 * definition.
 */
package ln.imdb.snapshot.impl;

import ln.base_data.num.Int32;
import ln.imdb.snapshot.api.CollectionInstance;
import ln.imdb.snapshot.api.Type;

abstract class SequenceInstanceImpl extends ClassInstanceBase implements CollectionInstance {
    private final Type genericType;

    protected SequenceInstanceImpl(final ClassDefinitionBase snapshotClass, final Type genericType) {
        super(snapshotClass);
        // Assigned after the super constructor, so it is still null while that constructor calls
        // getClassType.
        this.genericType = genericType;
    }

    protected SequenceInstanceImpl(final Int32 instanceId, final ClassDefinitionBase snapshotClass, final Type genericType) {
        super(instanceId, snapshotClass);
        this.genericType = genericType;
    }

    @Override
    public final Type getGenericType() {
        return genericType;
    }
}
