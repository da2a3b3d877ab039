/*
 * Marker generic instance with no members, extended by the writable list instance.
 */
package ln.imdb.snapshot.api;

public interface LucaNetCollectionInstance extends GenericInstance {

}
