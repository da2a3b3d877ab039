/*
 * Base for snapshot instances: each holds an id and its class definition, and adds itself to that
 * class's instances and to the registry on construction.
 */
package ln.imdb.snapshot.impl;

import ln.base_data.num.Int32;
import ln.imdb.snapshot.api.Instance;

abstract class ClassInstanceBase implements Instance {
    private final Int32 instanceId;
    private final ClassDefinitionBase snapshotClass;

    ClassInstanceBase(final ClassDefinitionBase snapshotClass) {
        // Without an explicit id, the next id is drawn from the class's registry.
        this(snapshotClass.getRegistry().getNextID(), snapshotClass);
    }

    ClassInstanceBase(final Int32 instanceId, final ClassDefinitionBase snapshotClass) {
        this.instanceId = instanceId;
        this.snapshotClass = snapshotClass;
        this.snapshotClass.propInstances().inject(this);
        // getClassType runs here, inside the constructor, before subclass fields are assigned, so
        // implementations must not rely on those fields.
        if (!snapshotClass.getClassType().equals(getClassType())) {
            throw new IllegalArgumentException("class type of class does not match instance class type! " + snapshotClass.getClassType() + " <-> " + getClassType());
        }

        // Registration happens only after the kind check passes.
        snapshotClass.getRegistry().register(this);
    }

    @Override
    public Int32 getId() {
        return instanceId;
    }

    @Override
    public ClassDefinitionBase getClazz() {
        return snapshotClass;
    }

    protected abstract TypeBase.TypeKind getClassType();
}
