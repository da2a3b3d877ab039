/*
 * Marks persistent objects that report several keys to be indexed under.
 */
package ln.imdb.persistent.indices;

import java.util.Collection;

import ln.imdb.Persistent;

@Persistent
public interface MultiValueIndexable<K> {
    Collection<K> getKeys();
}
