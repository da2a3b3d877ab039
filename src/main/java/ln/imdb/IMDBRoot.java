/*
 * Empty marker interface for the IMDB root, annotated as Persistent.
 */
package ln.imdb;

@Persistent
public interface IMDBRoot {

}
