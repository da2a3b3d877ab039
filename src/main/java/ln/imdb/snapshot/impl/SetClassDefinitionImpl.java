/*
 * Describes set collection types with kind SET and builds SnapshotSet instances for a given
 * element type. createSnapshotInstance takes an existing Int32 id, for restoring a set.
 * createNewSnapshotInstance calls the SnapshotSet constructor without one.
 */
package ln.imdb.snapshot.impl;

import java.util.List;

import ln.base_data.num.Int32;
import ln.imdb.snapshot.api.ClassDefinition;
import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.SetClassDefinition;
import ln.imdb.snapshot.api.SetInstance;
import ln.imdb.snapshot.api.Type;

class SetClassDefinitionImpl extends CollectionClassDefinitionBase implements SetClassDefinition {

    /**
     * {@code SetClassDefinitionImpl}  standard constructor.
     */
    SetClassDefinitionImpl(TypeRegistry registry, String javaClassName,
                           ClassDefinition superClass, List<Interface> interfaceList) {
        super(registry, javaClassName, superClass, interfaceList);
    }

    /**
     * {@code SetClassDefinitionImpl} constructor from a java class.
     */
    SetClassDefinitionImpl(TypeRegistry registry, Class clazz) {
        // CollectionCreatorImpl.getSetClazz uses this constructor when the registry has no set
        // definition under the class name.
        super(registry, clazz);
    }

    @Override
    public TypeKind getClassType() {
        return TypeKind.SET;
    }

    @Override
    public SetInstance createSnapshotInstance(Int32 id, Type elementType) {
        return new SnapshotSet(id, this, elementType);
    }

    @Override
    public SetInstance createNewSnapshotInstance(Type elementType) {
        return new SnapshotSet(this, elementType);
    }
} /* end class */
