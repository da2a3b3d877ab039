/*
 * Serves as a leaf node of a key tree that holds a set of elements which all share one key tail.
 * The first addElement fixes keys from the part of the tail starting at the given offset. Later
 * adds with a different tail return false and leave the leaf unchanged, so the caller can place
 * them elsewhere. getValues returns all elements when the requested head is a prefix of the stored
 * keys, and nothing otherwise.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.eclipse.collections.impl.set.mutable.UnifiedSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Leaf<E> extends NodeImpl<E> implements Node<E>, DefaultObjectGraphMember {
	@NotNull
	private Set<E> elements;
	@Nullable
	private List<Object> keys;
	
	Leaf() {
		// Starts small: capacity 2 with load factor 0.9.
		elements = new UnifiedSet<>(2, 0.9f);
	}
	
	public Leaf(InstanceConstructorElement unused) {
		super( unused);
	}
	
	/** 
	 * copy constructor
	 */
	private Leaf(@NotNull Set<E> elements, @Nullable List<Object> keys) {
		// Copies both collections so the copy and the original change independently.
		this.elements = new UnifiedSet<>(elements);
		this.keys = keys == null ? null : new FastList<>(keys);
	}
	
	@Override
	@NotNull
	public Iterator<E> iterator() {
		return elements.iterator();
	}
	
	@Override
	public boolean addElement(List<Object> tail, int[] offset, int offsetIndex,  E o) {
		// offset[offsetIndex-1] is where this leaf's part of the key starts, so offsetIndex must be
		// at least 1; e.g. tail [a,b,c] with offset 1 gives [b,c].
		List<Object> childTail = tail.subList(offset[offsetIndex-1], tail.size());
		// For example, tail [a,b,c] with offset 1 stores keys [b,c]; a later add whose tail part
		// is [b,d] is refused.
		if(keys == null) {
			keys = new FastList<>(childTail);
		}
		else if( ! keys.equals(childTail)) {
			return false;
		}
		elements.add(o);
		return true;
	}
	
	@Override
	public boolean removeElement(List<Object> tail, int[] offset, int offsetIndex, E o) {
		// Matches by set membership only; the key arguments are not used.
		return elements.remove(o);
	}
	
	@Override
	public int size() {
		return elements.size();
	}
	
	@Override
	public int nodeCount() {
		return 1;
	}
	
	@Override
	public boolean isEmpty() {
		return elements.isEmpty();
	}
	

	@Override
	public Iterator<E> getValues(List<Object> head, int[] offset, int offsetIndex) {
		List<Object> childHead = head.subList(offset[offsetIndex-1], head.size());
		// With keys [b,c], a head part [b] or [] matches and [c] does not.
		if( keys != null && isPrefixOf(childHead, keys)) {
			return elements.iterator();
		}
		else {
			// A leaf that has no keys yet yields nothing.
			return IteratorUtil.getEmptyIterator();
		}
	}
	

	@Override
	Node<E> copy() {
		return new Leaf<>(elements, keys);
	}
	
	void setKeys(FastList<Object> keys) {
		this.keys = keys;
	}
	
	@Nullable
	List<Object> getKeys() {
		return keys;
	}
	
	// true if all elements of prefix equal the first elements of list
	private static boolean isPrefixOf(List<Object> prefix, List<Object> list) {
		// Also ensures listIter.next() below always has an element.
		if(prefix.size() > list.size()) return false;
		Iterator<Object> prefixIter = prefix.iterator();
		Iterator<Object> listIter = list.iterator();
		while(prefixIter.hasNext()) {
			if( ! Util.equals(prefixIter.next(), listIter.next())) {
				return false;
			}
		}
		return true;
	}
	
	
}
