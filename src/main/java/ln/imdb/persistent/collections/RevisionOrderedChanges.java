/*
 * Gives reads a per-revision view of a persistent set without writing to it, through cumulative
 * added, removed and cleared state kept per tracked revision. The first change seen for a revision
 * tracks it and seeds its cumulative sets with copies from the nearest tracked revision at or
 * below its base revision, so it inherits changes not yet written. containsElement, iteratorFor
 * and sizeAt map the requested revision to the nearest tracked one at or below it and combine that
 * state with the set's stored elements. purgeRevision untracks a revision once it is written or
 * discarded.
 */
package ln.imdb.persistent.collections;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_util.IteratorUtil;
import ln.imdb.Revision;
import ln.imdb.persistent.indices.IndexUtils;

import org.jetbrains.annotations.Nullable;

class RevisionOrderedChanges extends AbstractRevisionChanges {

	/**
	 * Adds visible at each tracked revision, including those copied from its base when it was
	 * first tracked.
	 */
	@Nullable
	private Map<Revision, Set<Object>> cumulativeAdded;

	@Nullable
	private Map<Revision, Set<Object>> cumulativeRemoved;

	@Nullable
	private Set<Revision> cumulativeClearedRevisions;

	/**
	 * Tracked revisions in Revision's natural order. floor() on this set maps any requested
	 * revision to the nearest tracked one at or below it.
	 */
	private final NavigableSet<Revision> revisions = Collections.synchronizedNavigableSet(new TreeSet<>());

	private void trackRevision(final Revision revision, final AbstractPersistentSet set) {
		// Only a newly tracked revision inherits state. If its base b is not tracked but an
		// earlier revision a < b is, floor picks a and the new revision starts from a's sets.
		if (revisions.add(revision)) {
			final Revision trackedBase = revisions.floor(revision.getBaseRevision());
			if (trackedBase != null) {
				copyAdded(revision, trackedBase, set);
				copyRemoved(revision, trackedBase, set);
				copyCleared(revision, trackedBase);
			}
		}
	}

	private void copyAdded(final Revision revision, final Revision trackedBase, final AbstractPersistentSet set) {
		if (cumulativeAdded != null) {
			final Set<Object> inherited = cumulativeAdded.get(trackedBase);
			if (inherited != null) {
				// The copy is a fresh set, so later changes at this revision do not alter the
				// base's set.
				final Set<Object> inheritedForRevision = set.getInitialChangeSet();
				cumulativeAdded.put(revision, inheritedForRevision);
				inheritedForRevision.addAll(inherited);
			}
		}
	}

	private void copyRemoved(final Revision revision, final Revision trackedBase, final AbstractPersistentSet set) {
		if (cumulativeRemoved != null) {
			final Set<Object> inherited = cumulativeRemoved.get(trackedBase);
			if (inherited != null) {
				final Set<Object> inheritedForRevision = set.getInitialChangeSet();
				cumulativeRemoved.put(revision, inheritedForRevision);
				inheritedForRevision.addAll(inherited);
			}
		}
	}

	private void copyCleared(final Revision revision, final Revision trackedBase) {
		if (cumulativeClearedRevisions != null && cumulativeClearedRevisions.contains(trackedBase)) {
			cumulativeClearedRevisions.add(revision);
		}
	}

	@Override
	void purgeRevision(final Revision revision) {
		if (cumulativeAdded != null) {
			cumulativeAdded.remove(revision);
		}
		if (cumulativeRemoved != null) {
			cumulativeRemoved.remove(revision);
		}
		if (cumulativeClearedRevisions != null) {
			cumulativeClearedRevisions.remove(revision);
		}
		// Once untracked, reads at this revision fall back to a lower tracked revision, or to the
		// stored set if none remains.
		revisions.remove(revision);
	}

	@Override
	synchronized void recordAdd(final Revision revision, final Object element, final AbstractPersistentSet<?> set) {
		// Tracking comes first, so a new revision has inherited its base's state before this add
		// is applied on top of it.
		trackRevision(revision, set);
		final Set<Object> removedRevision = cumulativeRemoved == null ? null : cumulativeRemoved.get(revision);
		// An add of an element that is pending removal at this revision cancels the removal rather
		// than being listed as added. The same cancelling applies in reverse in recordRemove.
		if (removedRevision != null && removedRevision.contains(element)) {
			removedRevision.remove(element);
			if (removedRevision.isEmpty()) {
				cumulativeRemoved.remove(revision);
			}
		} else {
			if (cumulativeAdded == null) {
				cumulativeAdded = new ConcurrentHashMap<>();
			}
			Set<Object> elements = cumulativeAdded.get(revision);
			if (elements == null) {
				elements = set.getInitialChangeSet();
				cumulativeAdded.put(revision, elements);
			}
			elements.add(element);
		}
	}

	@Override
	synchronized void recordRemove(final Revision revision, final Object element, final AbstractPersistentSet set) {
		trackRevision(revision, set);
		final Set<Object> addedRevision = cumulativeAdded == null ? null : cumulativeAdded.get(revision);
		if (addedRevision != null && addedRevision.contains(element)) {
			addedRevision.remove(element);
			if (addedRevision.isEmpty()) {
				cumulativeAdded.remove(revision);
			}
		} else {
			if (cumulativeRemoved == null) {
				cumulativeRemoved = new ConcurrentHashMap<>();
			}
			Set<Object> elements = cumulativeRemoved.get(revision);
			if (elements == null) {
				elements = set.getInitialChangeSet();
				cumulativeRemoved.put(revision, elements);
			}
			elements.add(element);
		}
	}

	@Override
	synchronized void recordClear(final Revision revision, final AbstractPersistentSet set) {
		trackRevision(revision, set);
		// Earlier adds and removes at this revision are superseded by the clear. Later ones are
		// recorded again and layered over the cleared state.
		if (cumulativeAdded != null) {
			cumulativeAdded.remove(revision);
		}
		if (cumulativeRemoved != null) {
			cumulativeRemoved.remove(revision);
		}
		if (cumulativeClearedRevisions == null) {
			cumulativeClearedRevisions = Collections.synchronizedSet(new HashSet<Revision>());
		}
		cumulativeClearedRevisions.add(revision);
	}

	@Override
	<E> boolean containsElement(final Revision revision, final AbstractPersistentSet<E> set, final Object element) {
		// With no tracked revision at or below the requested one, no pending change is visible and
		// the stored set answers directly.
		final Revision baseRevision = floorRevision(revision);
		if (baseRevision == null) {
			return set.containsElement(element);
		}
		// Checks run in order: added, removed, cleared, then stored. For example, after clear then
		// add y at r, contains(y) is true through added, while any stored z reads as false through
		// cleared.
		final Set<Object> addedRevision = cumulativeAdded == null ? null : cumulativeAdded.get(baseRevision);
		if (addedRevision != null && addedRevision.contains(element)) {
			return true;
		}
		final Set<Object> removedRevision = cumulativeRemoved == null ? null : cumulativeRemoved.get(baseRevision);
		if (removedRevision != null && removedRevision.contains(element)) {
			return false;
		}
		if (cumulativeClearedRevisions != null && cumulativeClearedRevisions.contains(baseRevision)) {
			return false;
		}
		return set.containsElement(element);
	}

	@Override
	<E> Iterator<E> iteratorFor(final Revision revision, final AbstractPersistentSet<E> set) {
		final Revision baseRevision = floorRevision(revision);
		if (baseRevision == null) {
			return set.elementIterator();
		}

		final Iterator<E> baseIterator;
		// A cleared revision hides every stored element, leaving only its adds.
		if (cumulativeClearedRevisions != null && cumulativeClearedRevisions.contains(baseRevision)) {
			baseIterator = IteratorUtil.getEmptyIterator();
		} else {
			baseIterator = set.elementIterator();
		}

		// The live cumulative sets are used here, not copies, so the returned iterator reflects
		// and can alter this revision's state.
		final Set<E> removedSet = (Set) (cumulativeRemoved == null ? Collections.emptySet() : cumulativeRemoved.getOrDefault(baseRevision, Collections.emptySet()));
		final Set<E> added = cumulativeAdded == null ? Collections.emptySet() : (Set) cumulativeAdded.getOrDefault(baseRevision, Collections.emptySet());
		final Iterator<E> addedIterator = added.iterator();
		final Iterator<E> changeIterator = IndexUtils.createAddRemoveIterator(baseIterator, addedIterator, removedSet);
		return new MergedChangeIterator<>(changeIterator, added, addedIterator, set, revision);
	}

	@Override
	<E> int sizeAt(final Revision revision, final AbstractPersistentSet<E> set) {
		final Revision baseRevision = floorRevision(revision);
		if (baseRevision == null) {
			return set.elementCount();
		}

		final int baseCount;
		// For example, 10 stored elements with 2 added and 3 removed give 9. If the revision was
		// cleared and 2 were added, the result is 2.
		if (cumulativeClearedRevisions != null && cumulativeClearedRevisions.contains(baseRevision)) {
			baseCount = 0;
		} else {
			baseCount = set.elementCount();
		}

		final Set<Object> addedElements = cumulativeAdded == null ? null : cumulativeAdded.get(baseRevision);
		final Set<Object> removedElements = cumulativeRemoved == null ? null : cumulativeRemoved.get(baseRevision);
		return baseCount + (addedElements != null ? addedElements.size() : 0) - (removedElements != null ? removedElements.size() : 0);
	}

	@Nullable
	private Revision floorRevision(final Revision revision) {
		return revisions.floor(revision);
	}

	/**
	 * Forwards iteration to the combined iterator and routes remove() into this revision's change
	 * state rather than the stored set.
	 */
	private final class MergedChangeIterator<E> implements Iterator<E> {

		private final Iterator<E> delegate;
		private final Set<E> added;
		private final Iterator<E> addedIterator;
		private final AbstractPersistentSet set;
		private final Revision revision;
		private E last;

		MergedChangeIterator(final Iterator<E> delegate, final Set<E> added, final Iterator<E> addedIterator, final AbstractPersistentSet set, final Revision revision) {
			this.delegate = delegate;
			this.added = added;
			this.addedIterator = addedIterator;
			this.set = set;
			this.revision = revision;
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public E next() {
			last = delegate.next();
			return last;
		}

		@Override
		public void remove() {
			// A null element returned by next() also makes remove() throw, and resetting last to
			// null prevents a second remove() for the same element.
			if (last == null) {
				throw new IllegalStateException("call next() before calling remove()!");
			}
			// An element from the added set is taken out through addedIterator. Any other element
			// is recorded as removed at the requested revision, which can differ from the floor
			// revision whose sets were read.
			if (added.contains(last)) {
				addedIterator.remove();
			} else {
				recordRemove(revision, last, set);
			}
			last = null;
		}
	}
}
