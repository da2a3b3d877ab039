/*
 * Set instance that can be used through standard java.util.Set operations.
 */
package ln.imdb.snapshot.api;

import java.util.Set;

public interface SetInstance extends CollectionInstance, Set<Object> {

}
