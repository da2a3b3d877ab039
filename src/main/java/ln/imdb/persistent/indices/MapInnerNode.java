/*
 * Acts as an inner node of a key tree in which each level matches one segment of a list key.
 * offset holds the end position of each segment in the key and offsetIndex is the level. A node
 * looks up its child by key.subList(previous end, offset[offsetIndex]) and hands the call down
 * with offsetIndex + 1. New segments start as leaves; when a leaf refuses an element, it is pushed
 * one level down under a new inner node. copy makes a deep copy of the whole subtree.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ln.base_util.IteratorUtil;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.eclipse.collections.api.map.MutableMap;
import org.eclipse.collections.impl.factory.Maps;
import org.eclipse.collections.impl.list.mutable.FastList;
import org.jetbrains.annotations.NotNull;

public final class MapInnerNode<E> extends NodeImpl<E> implements Node<E>, DefaultObjectGraphMember {

    /**
     * Keys are copied FastLists rather than subList views into a caller's key, so later changes to
     * that key cannot alter this map.
     */
    @NotNull
    private Map<List<Object>, Node<E>> children;

    MapInnerNode() {
        this.children = Maps.mutable.empty();
    }

    private MapInnerNode(@NotNull Map<List<Object>, Node<E>> children) {
        this.children = copyMap(children);
    }

    @NotNull
    @Override
    public Iterator<E> iterator() {
        return new IteratorUtil.WrapperIterator<>(children.values().iterator());
    }

    @Override
    public boolean addElement(List<Object> key, int[] offset, final int offsetIndex, E element) {
        final List<Object> keyRange = keyRange(key, offset, offsetIndex);
        final Node<E> node = getOrCreateLeaf(keyRange);
        // A false result makes this node put a new inner node where the child was and move the
        // child under it.
        if (!node.addElement(key, offset, offsetIndex + 1, element)) {
            // reinsert node by interleaving the leaf with an inner node above it
            final MapInnerNode<E> nextInnerNode = new MapInnerNode<>();
            // replace the leaf with the new inner node
            this.children.put(new FastList<>(keyRange), nextInnerNode);
            // strip the part of the key handled by the new inner node from the path-ending leaf
            final Leaf<E> pathEndingNode = (Leaf<E>) node;
            final List<Object> leafKey = Objects.requireNonNull(pathEndingNode.getKeys());
            // This is the length of the next segment. With offset [1, 3, 4] and offsetIndex 0 it
            // is 2, so leaf keys [b, c, d] become [d] and the leaf is filed under [b, c] in the
            // new node.
            final int subListFrom = offset[offsetIndex + 1] - offset[offsetIndex];
            final List<Object> tailKey = leafKey.subList(subListFrom, leafKey.size());
            pathEndingNode.setKeys(new FastList<>(tailKey));
            // add old node to new inner node
            nextInnerNode.children.put(new FastList<>(leafKey.subList(0, subListFrom)), node);
            // now add the element to the next level of the tree
            nextInnerNode.addElement(key, offset, offsetIndex + 1, element);
        }
        // Every path ends in an add, so this returns true whether or not a split happened.
        return true;
    }


    @Override
    public boolean removeElement(List<Object> key, int[] offset, final int offsetIndex, E element) {
        final List<Object> keyRange = keyRange(key, offset, offsetIndex);
        final Node<E> node = children.get(keyRange);
        final boolean removed = node != null && node.removeElement(key, offset, offsetIndex + 1, element);
        // Emptied children are dropped so that isEmpty and iteration see no dead branches.
        if (removed && node.isEmpty()) {
            children.remove(keyRange);
        }
        return removed;
    }

    @Override
    public int size() {
        int size = 0;
        for (Node<E> node : children.values()) {
            size += node.size();
        }
        return size;
    }

    @Override
    public int nodeCount() {
        // Starts at 1 to count this node itself.
        int count = 1;
        for (Node<E> node : children.values()) {
            count += node.nodeCount();
        }
        return count;
    }

    @Override
    public boolean isEmpty() {
        for (Node<E> node : children.values()) {
            if (!node.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Iterator<E> getValues(List<Object> key, int[] offset, final int offsetIndex) {
        final List<Object> keyRange = keyRange(key, offset, offsetIndex);
        final Node<E> node = children.get(keyRange);
        if (node == null) {
            return IteratorUtil.getEmptyIterator();
        }

        // The key ends with this segment, so every value under the child matches; with offset [1,
        // 3, 4] the key [a] returns all values under child [a].
        if (key.size() == offset[offsetIndex]) {
            // we have a match
            return node.iterator();
        } else {
            return node.getValues(key, offset, offsetIndex + 1);
        }
    }

    @Override
    Node<E> copy() {
        // Deep copy: copyMap copies each key and each child subtree.
        return new MapInnerNode<>(children);
    }

    /**
     * With key [a, b, c, d], offset [1, 3, 4] and offsetIndex 1 this yields [b, c].
     */
    private static List<Object> keyRange(List<Object> key, int[] offset, final int offsetIndex) {
        // get the next part of the key to match
        return key.subList(offsetIndex == 0 ? 0 : offset[offsetIndex - 1], offset[offsetIndex]);
    }

    private Node<E> getOrCreateLeaf(List<Object> keyRange) {
        Node<E> node = children.get(keyRange);
        if (node == null) {
            node = new Leaf<>();
            children.put(new FastList<>(keyRange), node);
        }
        return node;
    }

    private Map<List<Object>, Node<E>> copyMap(Map<List<Object>, Node<E>> source) {
        // Each child is cast to NodeImpl so that its copy method can be called.
        final MutableMap<List<Object>, Node<E>> dest = Maps.mutable.empty();
        // needs to create a fastList for each
        source.forEach((k, v) -> dest.put(new FastList<>(k), ((NodeImpl<E>) v).copy()));
        return dest;
    }

    public MapInnerNode(InstanceConstructorElement elem) {
        super(elem);
    }
}
