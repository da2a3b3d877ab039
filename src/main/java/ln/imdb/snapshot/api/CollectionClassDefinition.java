/*
 * Common supertype of the list, set and map class definitions; adds no members.
 */
package ln.imdb.snapshot.api;

public interface CollectionClassDefinition extends ClassDefinition {

}
