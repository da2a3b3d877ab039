package ln.imdb.snapshot.impl;

import ln.imdb.snapshot.api.CollectionCreator;
import ln.imdb.snapshot.api.ListClassDefinition;
import ln.imdb.snapshot.api.MapClassDefinition;
import ln.imdb.snapshot.api.SetClassDefinition;

/**
 * Looks up or creates class definitions for collection types.
 */
class CollectionCreatorImpl implements CollectionCreator {

    /** The registry instance for lookups. */
    private TypeRegistry registry;

    /**
     * {@code CollectionCreatorImpl} constructor.
     * 
     * @param registry
     *          The type registry for lookups.
     */
    public CollectionCreatorImpl(TypeRegistry registry) {
        this.registry = registry;
    } /* END CONSTR */

    @Override
    public SetClassDefinition getSetClazz(Class clazz) {
        // Returns the definition already in the registry for this class name, if there is one.
        SetClassDefinition result = (SetClassDefinition) this.registry.findType(clazz.getName(), SetClassDefinition.class, false);
        // When the registry has no match, a new definition is built from the class.
        return result != null ? result : new SetClassDefinitionImpl(this.registry, clazz);
    } /* END METH */

    @Override
    public ListClassDefinition getListClazz(Class clazz) {
        ListClassDefinition result = (ListClassDefinition) this.registry.findType(clazz.getName(), ListClassDefinition.class, false);
        // When the registry has no match, a new list definition is built from the class.
        return result != null ? result : new ListClassDefinitionImpl(this.registry, clazz);
    } /* END METH */

    @Override
    public MapClassDefinition getMapClazz(Class clazz) {
        MapClassDefinition result = (MapClassDefinition) this.registry.findType(clazz.getName(), MapClassDefinition.class, false);
        // When the registry has no match, a new map definition is built from the class.
        return result != null ? result : new MapClassDefinitionImpl(this.registry, clazz);
    } /* END METH */
}
