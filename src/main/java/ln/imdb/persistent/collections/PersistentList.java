/*
 * A persistent collection that is also a java.util.List, tracked by PersistentListChangeManager.
 */
package ln.imdb.persistent.collections;

import java.util.List;

import ln.imdb.snapshot.api.DefaultObjectGraphMember;

public interface PersistentList<E> extends PersistentCollection<E,PersistentListChangeManager>, List<E>, DefaultObjectGraphMember {

}
