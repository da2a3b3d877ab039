/*
 * Instance that also reports a generic type; the collection instances extend it.
 */
package ln.imdb.snapshot.api;

public interface GenericInstance extends Instance {

    Type getGenericType();

}
