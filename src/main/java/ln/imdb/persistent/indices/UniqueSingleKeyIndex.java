/*
 * Index returning, for a key, a single element that may be null.
 */
package ln.imdb.persistent.indices;

import org.jetbrains.annotations.Nullable;

public interface UniqueSingleKeyIndex<K,V> extends Index<V> {

  public @Nullable V getElement(K key);

}
