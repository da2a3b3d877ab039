/*
 * Buffers a persistent set's pending changes per revision in three structures created on first
 * use: elements added, elements removed and revisions that cleared the set. addChange,
 * removeChange and resetRevision first pass each change to the subclass through recordAdd,
 * recordRemove or recordClear, then update these buffers. Within one revision, an add cancels a
 * pending remove of the same element and vice versa. writeToDatabase replays one revision onto the
 * target set and consumes its entries, while clear drops them without replay. Both end with
 * purgeRevision, so the subclass can discard its own state for that revision.
 */
package ln.imdb.persistent.collections;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.imdb.Revision;
import ln.imdb.persistent.Changes;

import org.eclipse.collections.impl.map.mutable.ConcurrentHashMap;
import org.jetbrains.annotations.Nullable;

abstract class AbstractRevisionChanges implements Changes<AbstractPersistentSet> {

	/**
	 * Elements added per revision and not yet written. A revision's entry is dropped once its set
	 * becomes empty, so an entry exists only while it holds something.
	 */
	@Nullable
	private Map<Revision, Set<Object>> added;

	@Nullable
	private Map<Revision, Set<Object>> removed;

	/**
	 * Revisions that cleared the set. A clear discards that revision's earlier adds and removes,
	 * so any entries left in added or removed for a cleared revision were made after the clear.
	 */
	@Nullable
	private Set<Revision> clearedRevisions;

	@Override
	public final void writeToDatabase(final AbstractPersistentSet target, final Revision revision) {
		// replayTo consumes this class's entries for the revision, and purgeRevision then drops
		// the subclass's state, so nothing about the revision remains afterwards.
		replayTo(target, revision);
		purgeRevision(revision);
	}

	@Override
	public final void clear(final Revision revision) {
		// Same cleanup as writeToDatabase but without touching a target, so the revision's
		// buffered changes are simply lost.
		discardRevision(revision);
		purgeRevision(revision);
	}

	@Override
	public final boolean isEmpty() {
		return (added == null || added.isEmpty()) &&
			(removed == null || removed.isEmpty()) &&
			(clearedRevisions == null || clearedRevisions.isEmpty());
	}

	/**
	 * The subclass records first, so recordAdd still sees the local buffers as they were before
	 * this add.
	 */
	final void addChange(final Revision revision, final AbstractPersistentSet<?> set, final Object element) {
		recordAdd(revision, element, set);
		addElement(revision, element, set);
	}

	final void removeChange(final Revision revision, final AbstractPersistentSet<?> set, final Object element) {
		recordRemove(revision, element, set);
		removeElement(revision, element, set);
	}

	final void resetRevision(final Revision revision, final AbstractPersistentSet set) {
		recordClear(revision, set);
		markCleared(revision);
	}

	final boolean hasChanges(final Revision revision) {
		return (added != null && added.containsKey(revision)) ||
			(removed != null && removed.containsKey(revision)) ||
			(clearedRevisions != null && clearedRevisions.contains(revision));
	}

	final boolean isCleared(final Revision state) {
		return clearedRevisions != null && clearedRevisions.contains(state);
	}

	final Set<Object> getAdded(final Revision revision) {
		final Set<Object> result = added == null ? null : added.get(revision);
		return result != null ? result : Collections.emptySet();
	}

	final Set<Object> getRemoved(final Revision revision) {
		final Set<Object> result = removed == null ? null : removed.get(revision);
		return result != null ? result : Collections.emptySet();
	}

	/**
	 * For example, remove x then add x in revision r leaves neither set holding x. The emptied
	 * removed set is dropped, so hasChanges(r) can turn false again.
	 */
	private void addElement(final Revision revision, final Object element, final AbstractPersistentSet set) {
		final Set<Object> removedRevision = removed == null ? null : removed.get(revision);
		if (removedRevision != null && removedRevision.contains(element)) {
			removedRevision.remove(element);
			if (removedRevision.isEmpty()) {
				removed.remove(revision);
			}
		} else {
			getOrCreateAdded(revision, set).add(element);
		}
	}

	void removeElement(final Revision revision, final Object element, final AbstractPersistentSet set) {
		final Set<Object> addedRevision = added == null ? null : added.get(revision);
		if (addedRevision != null && addedRevision.contains(element)) {
			addedRevision.remove(element);
			if (addedRevision.isEmpty()) {
				added.remove(revision);
			}
		} else {
			getOrCreateRemoved(revision, set).add(element);
		}
	}

	/**
	 * Changes made after the clear go into added and removed again and are replayed after the
	 * target is cleared.
	 */
	private synchronized void markCleared(final Revision revision) {
		if (added != null) {
			added.remove(revision);
		}
		if (removed != null) {
			removed.remove(revision);
		}
		if (clearedRevisions == null) {
			clearedRevisions = Collections.synchronizedSet(new HashSet<Revision>());
		}
		clearedRevisions.add(revision);
	}

	abstract void recordAdd(Revision revision, Object element, AbstractPersistentSet<?> set);

	abstract void recordRemove(Revision revision, Object element, AbstractPersistentSet set);

	abstract void recordClear(Revision revision, AbstractPersistentSet set);

	/**
	 * The revision's set comes from set.getInitialChangeSet(), so the persistent set decides which
	 * Set type buffers its changes.
	 */
	private synchronized Set<Object> getOrCreateAdded(final Revision revision, final AbstractPersistentSet set) {
		Set<Object> result = null;
		if (added == null) {
			added = new ConcurrentHashMap<>(3);
		} else {
			result = added.get(revision);
		}
		if (result == null) {
			result = set.getInitialChangeSet();
			added.put(revision, result);
		}
		return result;
	}

	private synchronized Set<Object> getOrCreateRemoved(final Revision revision, final AbstractPersistentSet set) {
		Set<Object> result = null;
		if (removed == null) {
			removed = new ConcurrentHashMap<>(3);
		} else {
			result = removed.get(revision);
		}
		if (result == null) {
			result = set.getInitialChangeSet();
			removed.put(revision, result);
		}
		return result;
	}

	private void discardRevision(final Revision revision) {
		if (added != null) {
			added.remove(revision);
		}
		if (removed != null) {
			removed.remove(revision);
		}
		if (clearedRevisions != null) {
			clearedRevisions.remove(revision);
		}
	}

	private void replayTo(final AbstractPersistentSet target, final Revision revision) {
		// Clearing first lets the revision's adds, all made after its clear, land in the emptied
		// target. For example, add x, clear, add y leaves the target holding only y. Each remove()
		// call reads and consumes the entry at once.
		final boolean cleared = clearedRevisions != null && clearedRevisions.remove(revision);
		if (cleared) {
			target.clearElements();
		}
		final Set<Object> revisionAdded = added == null ? null : added.remove(revision);
		if (revisionAdded != null) {
			for (final Object element : revisionAdded) {
				target.addElement(element);
			}
		}

		final Set<Object> revisionRemoved = removed == null ? null : removed.remove(revision);
		if (revisionRemoved != null) {
			for (final Object element : revisionRemoved) {
				target.removeElement(element);
			}
		}
	}

	abstract void purgeRevision(Revision revision);

	abstract <E> boolean containsElement(Revision revision, final AbstractPersistentSet<E> set, final Object element);

	abstract <E> Iterator<E> iteratorFor(Revision revision, final AbstractPersistentSet<E> persistentSet);

	abstract <E> int sizeAt(Revision revision, final AbstractPersistentSet<E> persistentSet);
}
