/*
 * Defines a node of the key tree. Add, remove and lookup each take the full key, the segment end
 * offsets and the current level, and each node reports its value count and node count.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;
import java.util.List;

import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.ObjectGraph;

@ObjectGraph
public interface Node<E> extends Iterable<E>, DefaultObjectGraphMember {
    boolean addElement(List<Object> key, int[] offset, final int offsetIndex, E element);
    boolean removeElement(List<Object> key, int[] offset, final int offsetIndex, E element);
    Iterator<E> getValues(List<Object> key, int[] offset, final int offsetIndex);
    int size();
    int nodeCount();
    boolean isEmpty();
}
