/*
 * Marker definition with no members, extended by the writable list definition.
 */
package ln.imdb.snapshot.api;

public interface LucaNetCollectionClassDefinition  extends ClassDefinition{


}
