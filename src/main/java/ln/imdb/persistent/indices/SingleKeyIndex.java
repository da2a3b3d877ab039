/*
 * Index whose elements are looked up by a single key value.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;

public interface SingleKeyIndex<K,V> extends Index<V> {

  public Iterator<V> getElements(K key);

}
