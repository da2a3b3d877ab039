/*
 * Base class for tree nodes, adding the package-level copy that MapInnerNode uses to deep copy
 * subtrees.
 */
package ln.imdb.persistent.indices;

import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

public abstract class NodeImpl<E> implements Node<E>, DefaultObjectGraphMember {
    NodeImpl() {
    }

    abstract Node<E> copy();

    public NodeImpl(InstanceConstructorElement elem) {
    }
}
