package ln.imdb.snapshot.api;

/**
 * Returns the snapshot class definition for the given Java collection class.
 */
public interface CollectionCreator {

    SetClassDefinition getSetClazz(Class e);
    ListClassDefinition getListClazz(Class e);
    MapClassDefinition getMapClazz(Class e);
}
