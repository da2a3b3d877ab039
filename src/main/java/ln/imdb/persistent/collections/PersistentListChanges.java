/*
 * Keeps, for each revision, a full copy of a list's elements as that revision changed them. The
 * copy is created on the first change and replaces the list's elements when the revision is
 * written to the database.
 */
package ln.imdb.persistent.collections;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import ln.imdb.Revision;
import ln.imdb.persistent.Changes;

import org.jetbrains.annotations.Nullable;

abstract class PersistentListChanges implements Changes<AbstractPersistentList> {

	/**
	 * Each revision will contain a full list of elements for the particular revision (transaction).
	 */
	private final NavigableMap<Revision, List> revisions = Collections.synchronizedNavigableMap(new TreeMap<>());

	@Override
	public boolean isEmpty() {
		return revisions.isEmpty();
	}

	@Override
	public void writeToDatabase(AbstractPersistentList list, Revision revision) {
		// The revision's copy is taken out of the map and replaces the list's elements wholesale.
		List newValues = revisions.remove(revision);

		list.clearElements();
		list.addAllElements(newValues);
	}

	@Override
	public void clear(Revision revision) {
		revisions.remove(revision);
	}

	void addToRevision(Revision revision, int index, Object element, AbstractPersistentList list) {
		List nestedList = getOrCreateList(revision, list, true);
		nestedList.add(index, element);
	}

	void setInRevision(Revision revision, int index, Object element, AbstractPersistentList list) {
		List nestedList = getOrCreateList(revision, list, true);
		nestedList.set(index, element);
	}

	void removeFromRevision(Revision revision, int index, AbstractPersistentList list) {
		List nestedList = getOrCreateList(revision, list, true);
		nestedList.remove(index);
	}

	void clearRevision(Revision revision, AbstractPersistentList list) {
		// Clearing needs no copy of the current elements, so the new list starts empty.
		List nestedList = getOrCreateList(revision, list, false);
		nestedList.clear();
	}

	<E> List<E> getRevisionList(Revision revision) {
		return revisions.get(revision);
	}

	@Nullable
	<E> List<E> floorRevisionList(Revision revision) {
		// Returns the list for the greatest stored revision not above the given one, or null if
		// every stored revision is newer.
		Map.Entry entry = revisions.floorEntry(revision);
		return entry != null ? (List) entry.getValue() : null;
	}

	boolean hasRevision(Revision revision) {
		return revisions.containsKey(revision);
	}
	
	abstract List createList(AbstractPersistentList list, boolean initialize);
	
	List getOrCreateList(Revision revision, AbstractPersistentList list, boolean initialize) {
		// Only the first change in a revision creates the copy. Later changes in the same revision
		// reuse it, so all its edits accumulate in one list.
		return revisions.computeIfAbsent(revision, k -> createList(list, initialize));
	}

}
