/*
 * Describes list collection types with kind LIST and creates SnapshotList instances for a given
 * element type. The two factories differ only in the id. createSnapshotInstance passes an existing
 * Int32 id, for rebuilding a known list. createNewSnapshotInstance calls the SnapshotList
 * constructor without an id.
 */
package ln.imdb.snapshot.impl;

import java.util.List;

import ln.base_data.num.Int32;
import ln.imdb.snapshot.api.ClassDefinition;
import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.ListClassDefinition;
import ln.imdb.snapshot.api.ListInstance;
import ln.imdb.snapshot.api.Type;

/**
 * List class default implementation.
 */
class ListClassDefinitionImpl extends CollectionClassDefinitionBase implements ListClassDefinition {

    /**
     * {@code ListClassDefinitionImpl} standard constructor.
     */
    ListClassDefinitionImpl(TypeRegistry registry, String javaClassName,
                            ClassDefinition superClass, List<Interface> interfaceList) {
        super(registry, javaClassName, superClass, interfaceList);
    }

    /**
     * {@code ListClassDefinitionImpl} constructor from a java class.
     */
    ListClassDefinitionImpl(TypeRegistry registry, Class clazz) {
        // CollectionCreatorImpl.getListClazz uses this constructor when the registry holds no list
        // definition under the class name.
        super(registry, clazz);
    }

    @Override
    public TypeKind getClassType() {
        return TypeKind.LIST;
    }

    @Override
    public ListInstance createNewSnapshotInstance(Type elementType) {
        return new SnapshotList(this, elementType, null);
    }

    @Override
    public ListInstance createSnapshotInstance(Int32 id, Type elementType) {
        return new SnapshotList(id, this, elementType, null);
    }
} /* ENDCLASS */
