/*
 * Deprecated abstract base for IMDBBuilder that adds no members of its own.
 */
package ln.imdb;

@Deprecated
public abstract class AbstractIMDBBuilder implements IMDBBuilder {


}
