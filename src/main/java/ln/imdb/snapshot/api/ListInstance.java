/*
 * List instance that can be read and changed through standard java.util.List operations.
 */
package ln.imdb.snapshot.api;

import java.util.List;

public interface ListInstance extends CollectionInstance, List<Object> {

}
