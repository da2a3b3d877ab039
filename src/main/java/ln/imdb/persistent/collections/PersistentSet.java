/*
 * A persistent collection that is also a java.util.Set, tracked by PersistentSetChangeManager.
 */
package ln.imdb.persistent.collections;

import java.util.Set;

import ln.imdb.snapshot.api.DefaultObjectGraphMember;

public interface PersistentSet<E> extends PersistentCollection<E,PersistentSetChangeManager>, Set<E>, DefaultObjectGraphMember {

}
