/*
 * Shared supertype of list, set and map instances; adds no members.
 */
package ln.imdb.snapshot.api;

public interface CollectionInstance extends GenericInstance {

}
