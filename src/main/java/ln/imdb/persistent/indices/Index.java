/*
 * Persistent contract for an index over E: adding, removing, membership, iteration and size.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;

import ln.imdb.Persistent;
import ln.imdb.persistent.SingleReferencedPersistentObject;

@Persistent
public interface Index<E> extends SingleReferencedPersistentObject {
	E getOrAdd(E e);

	void remove(E e);

	default void removeIfPresent(E e) {
		if(isPresent(e)) {
			remove(e);
		}
	}
	
	boolean isPresent(E e);
		
	Iterator<E> getAllElements();
	
	int size();
}
