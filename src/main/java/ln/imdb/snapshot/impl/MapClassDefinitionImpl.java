package ln.imdb.snapshot.impl;

import java.util.List;

import ln.base_data.num.Int32;
import ln.imdb.snapshot.api.ClassDefinition;
import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.MapClassDefinition;
import ln.imdb.snapshot.api.MapInstance;
import ln.imdb.snapshot.api.Type;

class MapClassDefinitionImpl extends CollectionClassDefinitionBase implements MapClassDefinition {

    /**
     * {@code MapClassDefinitionImpl} standard constructor.
     */
    MapClassDefinitionImpl(TypeRegistry registry, String javaClassName,
                           ClassDefinition superClass, List<Interface> interfaceList) {
        // The definition records the class name, superclass and interfaces that the caller passes
        // in.
        super(registry, javaClassName, superClass, interfaceList);
    }

    /**
     * {@code MapClassDefinitionImpl} constructor from a java class.
     */
    MapClassDefinitionImpl(TypeRegistry registry, Class clazz) {
        // Name, superclass and interfaces are read from the given java class.
        super(registry, clazz);
    }

    @Override
    public TypeKind getClassType() {
        return TypeKind.MAP;
    }

    /**
     * Builds a map instance without an id. The key type comes first and the value type second, the
     * same order as in the factory method below.
     */
    @Override
    public MapInstance createNewSnapshotInstance(Type keyType, Type valueType) {
        return new SnapshotMap(this, keyType, valueType);
    }

    /**
     * Rebuilds a map instance that already has the given id, again with the key type before the
     * value type.
     */
    @Override
    public MapInstance createSnapshotInstance(Int32 id, Type keyType, Type valueType) {
        return new SnapshotMap(id, this, keyType, valueType);
    }
} /* ENDCLASS */
