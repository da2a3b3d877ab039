/*
 * Gets the snapshot set, list and map definitions for a Java class.
 */
package ln.imdb.snapshot.api;

public interface CollectionCreator {

    SetClassDefinition getSetClazz(Class clazz);
    ListClassDefinition getListClazz(Class clazz);
    MapClassDefinition getMapClazz(Class clazz);
}
