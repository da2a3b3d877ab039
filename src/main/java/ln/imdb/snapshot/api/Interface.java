/*
 * Snapshot type for a Java interface; adds nothing to Type.
 */
package ln.imdb.snapshot.api;

public interface Interface extends Type {

}
