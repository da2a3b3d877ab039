/*
 * Declares an index looked up by several key values at once.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;

public interface MultiKeyIndex<E> extends Index<E> {

    public Iterator<E> getElements(Object... values);

}
