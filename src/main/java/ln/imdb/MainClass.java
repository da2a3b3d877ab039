/*
 * Marker interface with no members.
 */
package ln.imdb;

public interface MainClass {
}
