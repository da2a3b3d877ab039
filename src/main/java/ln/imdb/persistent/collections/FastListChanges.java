/*
 * Supplies the per-revision list copies as Eclipse Collections FastList instances, either filled
 * from the persistent list or empty, and lets callers pre-size a revision's copy.
 */
package ln.imdb.persistent.collections;

import java.util.List;

import ln.imdb.Revision;

import org.eclipse.collections.impl.list.mutable.FastList;

class FastListChanges extends PersistentListChanges {
	
	@Override
	List createList(AbstractPersistentList list, boolean initialize) {
		return initialize ? new FastList(list) : new FastList();
	}

	void ensureListCapacity(Revision revision, PersistentArrayList list, int capacity) {
		((FastList)getOrCreateList(revision, list, true)).ensureCapacity(capacity);
	}
}
