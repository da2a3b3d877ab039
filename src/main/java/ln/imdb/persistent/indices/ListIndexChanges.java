/*
 * Keeps uncommitted changes for a list-based multi-key index, one change set per revision in a
 * TreeMap ordered by Revision, and writes them to logs or replays them from logs. takeElement and
 * removeElement record a transaction's edits in the change set for its revision.
 * getSizeForTransaction and the iterate methods layer every change set up to and including the
 * transaction's revision over the base contents. writeToDatabase and clearChanges remove a
 * revision's set once it is no longer pending. A read-write lock guards changesByRevision, and
 * subclasses choose the concrete change-set type through createChanges.
 */
package ln.imdb.persistent.indices;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import ln.imdb.DatabaseLoadContext;
import ln.imdb.Revision;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.SingleReferencedPersistentObject;
import ln.imdb.serialize.ObjectLoader;
import ln.imdb.serialize.ReadLogHandler;
import ln.imdb.serialize.WriteLogHandler;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.eclipse.collections.impl.set.mutable.UnifiedSet;

abstract class ListIndexChanges<E> extends MultiKeyIndexChangeManager<E, AbstractListBasedMultiKeyIndex<E>> {

	/**
	 * Ordered by Revision, so headMap and lowerEntry find earlier revisions; every access in this
	 * class happens while lock is held.
	 */
	final NavigableMap<Revision, MultiKeyIndexChanges<E>> changesByRevision = new TreeMap<>();
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	@Override
	protected void doFillLog(AbstractListBasedMultiKeyIndex<E> index, WriteLogHandler handler, boolean delta)
			throws IOException {

		if (!delta) {

			// Full-state format is the element count for the writing transaction, then one
			// reference per element; doApply reads the count and then exactly that many object
			// ids. requireNonNull fails with a NullPointerException right here when the handler
			// has no transaction.
			int sizeToWrite = getSizeForTransaction(index, Objects.requireNonNull(handler.getTransaction()));
			handler.writeInteger(sizeToWrite);

			int objectsWritten = 0;
			Iterator<E> it = index.doGetAllElements(handler.getTransaction());

			try {
				while (it.hasNext()) {
					handler.writePersistentObjectAsReference((PersistentObject)it.next(), index);
					objectsWritten++;
				}
			} catch (IOException exc) {
				throw unwrapIOException(exc);
			}

			// The count written first must match the number of references, because the reader
			// loops exactly that many times; this is checked only when assertions are enabled.
			assert objectsWritten == sizeToWrite
					: "snh in " + getClass().getSimpleName();
		} else {

			MultiKeyIndexChanges<E> changes;

			lock.readLock().lock();
			try {
				// The change set for the revision being logged is fetched under the read lock, and
				// the writing happens after the lock is released.
				changes = changesByRevision.get(handler.getRevision());
			} finally {
				lock.readLock().unlock();
			}

			// In this format, doApply reads the first count and the iterateValues elements back as
			// additions, and the second count and the removedValues as removals. The write order
			// here must match that read order.
			handler.writeInteger(changes.size());
			handler.writeInteger(changes.removedValues().size());

			try {
				Iterator<E> it = changes.iterateValues(index);
				while (it.hasNext()) {
					handler.writePersistentObjectAsReference((PersistentObject)it.next(), index);
				}
			} catch (IOException exc) {
				throw unwrapIOException(exc);
			}

			// Removals are written after all additions, matching the second read loop in doApply.
			for (E e : changes.removedValues()) {
				handler.writePersistentObjectAsReference((PersistentObject)e, index);
			}
		}
	}

	@Override
	protected void doApply(AbstractListBasedMultiKeyIndex<E> index, ReadLogHandler handler, boolean delta)
			throws IOException {
		if (delta) {
			// Delta format is the addition count, the removal count, then the addition ids, then
			// the removal ids.
			int initialAdds = handler.readInteger();
			int initialRemoves = handler.readInteger();

			// We can only update our contents once *both* all added *and* removed elements have been loaded
			PendingChanges<E> changes = new PendingChanges<>(index, initialAdds, initialRemoves);

			for (int i = 0; i < initialAdds; i++) {
				int objectId = handler.readInteger();
				// A resolved object goes straight into PendingChanges; an id that is not loaded
				// yet gets an AddedLoader, which calls onAdded when the object arrives, so the
				// counter still reaches zero.
				PersistentObject nextAddition = handler.getLoadContext().getObject(objectId, false);
				try {
					if (nextAddition != null) {
						SingleReferencedPersistentObject.addOwnerInformationIfNecessary(nextAddition, index);
						changes.onAdded((E)nextAddition);
					} else {
						handler.getLoadContext().addPendingReference(objectId, new AddedLoader<>(changes));
					}
				} catch (IOException exc) {
					throw unwrapIOException(exc);
				}
			}
			for (int i = 0; i < initialRemoves; i++) {
				int objectId = handler.readInteger();
				// Removals follow the same rule, with RemovedLoader calling onRemoved later.
				PersistentObject nextRemoval = handler.getLoadContext().getObject(objectId, false);
				try {
					if (nextRemoval != null) {
						SingleReferencedPersistentObject.addOwnerInformationIfNecessary(nextRemoval, index);
						changes.onRemoved((E)nextRemoval);
					} else {
						handler.getLoadContext().addPendingReference(objectId, new RemovedLoader<>(changes));
					}
				} catch (IOException exc) {
					throw unwrapIOException(exc);
				}
			}

		} else {
			// We'll create the list directly here
			int sz = handler.readInteger();
			// Full-state format builds the whole list directly, sized to the count and kept in
			// logged order.
			List<E> contents = new FastList<>(sz);
			for (int i = 0; i < sz; i++) {
				int objectId = handler.readInteger();
				PersistentObject nextAddition = handler.getLoadContext().getObject(objectId, true);
				try {
					if (nextAddition != null) {
						SingleReferencedPersistentObject.addOwnerInformationIfNecessary(nextAddition, index);
						contents.add((E)nextAddition);
					} else {
						// slot is filled in once the pending reference resolves
						contents.add(null);
						// The loader keeps index i so that the late object replaces the null
						// placed in this slot instead of being appended at the end.
						handler.getLoadContext().addPendingReference(objectId, new ListSlotLoader<>(index, contents, i));
					}
				} catch (IOException exc) {
					throw unwrapIOException(exc);
				}
			}

			// contents can still hold nulls for pending references at this point; each
			// ListSlotLoader writes into this same list object.
			index.setContents(contents);
		}

		// Registered for both formats, so finishLoading runs on the index when the load context
		// reports that loading has finished.
		handler.getLoadContext().registerLoadListener(index, new IndexLoadListener(index));
	}

	@Override
	public final void writeToDatabase(AbstractListBasedMultiKeyIndex<E> index, Revision revision) {
		MultiKeyIndexChanges<E> changes;

		lock.writeLock().lock();
		try {
			// The set is removed under the write lock and written out afterwards, so later lookups
			// for this revision no longer see it.
			changes = changesByRevision.remove(revision);
		} finally {
			lock.writeLock().unlock();
		}

		changes.writeChanges(index);
	}

	@Override
	public final void clearChanges(AbstractListBasedMultiKeyIndex<E> index, Revision revision) {
		lock.writeLock().lock();
		try {
			// Removing the entry discards the revision's changes without touching the index.
			MultiKeyIndexChanges<E> changesForRevision = changesByRevision.remove(revision);
			assert changesForRevision != null
					: "snh: there were no changes to clear, but index "+index+" was registered for changes";
		} finally {
			lock.writeLock().unlock();
		}
	}

	/*
	 * Contains the core logic responsible for taking an element matching a given index
	 */
	final E takeElement(AbstractListBasedMultiKeyIndex<E> index, E template, Transaction transaction) {
		E result;

		Revision txnRevision = transaction.getRevision();

		lock.writeLock().lock();

		try {
			// On first use, changesFor creates the revision's set and gives createChanges a
			// supplier for the nearest earlier revision's set, or null when there is none.
			MultiKeyIndexChanges<E> changesForRevision = changesFor(index, txnRevision, transaction);

			result = changesForRevision.takePendingOrAdd(index, template);

			// If taking cancels every earlier change in this revision, the empty set is dropped
			// and the transaction stops tracking the index; otherwise the index is registered as
			// changed.
			if (changesForRevision.isEmpty()) {
				changesByRevision.remove(txnRevision);
				transaction.deRegisterChange(index);
			} else {
				transaction.checkLockAndRegisterChange(index, true);
			}
		} finally {
			lock.writeLock().unlock();
		}

		return result;
	}

	final void removeElement(AbstractListBasedMultiKeyIndex<E> index, E element, Transaction transaction) {
		Revision txnRevision = transaction.getRevision();
		lock.writeLock().lock();

		try {
			// Precondition, checked only when assertions are enabled: the element is currently in
			// the index.
			assert index.isPresent(element);

			MultiKeyIndexChanges<E> changesForRevision = changesFor(index, txnRevision, transaction);
			changesForRevision.recordRemoval(index, element);

			if (changesForRevision.isEmpty()) {
				changesByRevision.remove(txnRevision);
				transaction.deRegisterChange(index);
			} else {
				transaction.checkLockAndRegisterChange(index, true);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	final int getSizeForTransaction(AbstractListBasedMultiKeyIndex<E> index, Transaction transaction) {
		// The base size is read before the lock is taken; only the walk over the change sets is
		// guarded.
		int baseSize = index.getBaseSize();

		lock.readLock().lock();

		try {
			return getAggregatedSize(baseSize, transaction);
		} finally {
			lock.readLock().unlock();
		}
	}

	final Iterator<E> iterateWithList(AbstractListBasedMultiKeyIndex<E> index, Iterator<E> baseIt,
					  List<Object> template, Transaction transaction) {

		return aggregatedIteratorWithList(index, transaction.getRevision(), baseIt, template);
	}

	final Iterator<E> iterate(AbstractListBasedMultiKeyIndex<E> index, Iterator<E> baseIt, Transaction transaction) {
		return aggregatedIterator(index, transaction.getRevision(), baseIt);
	}

	abstract MultiKeyIndexChanges<E> createChanges(
	    AbstractListBasedMultiKeyIndex<E> index, Supplier<MultiKeyIndexChanges<E>> closestRevisionSupplier,
	    Transaction underlyingTransaction);

	/**
	 * Caller holds the lock. Each change set adds size() and subtracts removedValues().size(). For
	 * example, base 10 and one set with size 3 and 1 removed value give 12.
	 */
	int getAggregatedSize(int baseSize, Transaction transaction) {
		int total = baseSize;
		// headMap(..., true) includes the transaction's own revision and every earlier one, and no
		// later one.
		Collection<MultiKeyIndexChanges<E>> changes =
		    changesByRevision.headMap(transaction.getRevision(), true).values();

		for (MultiKeyIndexChanges<E> c : changes) {
			total += c.size();
			total -= c.removedValues().size();
		}

		return total;
	}

	Iterator<E> getAggregatedRevisionIterator(AbstractListBasedMultiKeyIndex<E> index, Revision mostRecentRevision,
	                                          Iterator<E> initialIterator) {
		Iterator<E> result = initialIterator;
		Collection<MultiKeyIndexChanges<E>> changes =
		    changesByRevision.headMap(mostRecentRevision, true).values();

		// Each layer wraps the previous iterator, so the oldest revision's adds and removes apply
		// first and newer revisions apply on top.
		for (MultiKeyIndexChanges<E> c : changes) {
			result = IndexUtils.createAddRemoveIterator(
			    result, c.iterateValues(index), c.removedValues());
		}

		return result;
	}

	Iterator<E> getAggregatedRevisionIterator(AbstractListBasedMultiKeyIndex<E> index, Revision mostRecentRevision,
					  Iterator<E> initialIterator, List<Object> template) {
		Iterator<E> result = initialIterator;
		Collection<MultiKeyIndexChanges<E>> changes =
		    changesByRevision.headMap(mostRecentRevision, true).values();

		// Same layering, except that each revision contributes only its additions that match
		// template; its removals are passed in whole.
		for (MultiKeyIndexChanges<E> c : changes) {
			result = IndexUtils.createAddRemoveIterator(result,
			    c.iterateMatching(template, index),
			    c.removedValues());
		}

		return result;
	}

	MultiKeyIndexChanges<E> changesFor(AbstractListBasedMultiKeyIndex<E> index, Revision revision,
					   Transaction transaction) {
		// The caller must hold the write lock, since computeIfAbsent may insert an entry. The
		// supplier looks up the closest strictly lower revision only when createChanges calls it.
		return changesByRevision.computeIfAbsent(revision, (rev) -> createChanges(index, () -> {
			Map.Entry<Revision, MultiKeyIndexChanges<E>> closestEntry = changesByRevision.lowerEntry(revision);
			return closestEntry == null ? null : closestEntry.getValue();
		}, transaction));
	}

	/**
	 * The iterator is built while the read lock is held and is returned after the lock is
	 * released.
	 */
	private Iterator<E> aggregatedIterator(AbstractListBasedMultiKeyIndex<E> index, Revision from, Iterator<E> baseIt) {
		lock.readLock().lock();

		try {
			return getAggregatedRevisionIterator(index, from, baseIt);
		} finally {
			lock.readLock().unlock();
		}
	}

	private Iterator<E> aggregatedIteratorWithList(AbstractListBasedMultiKeyIndex<E> index, Revision from,
				       Iterator<E> baseIt, List<Object> template) {
		lock.readLock().lock();

		try {
			return getAggregatedRevisionIterator(index, from, baseIt, template);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Completes a pending delta addition by passing the loaded object to the shared
	 * PendingChanges.
	 */
	private static final class AddedLoader<E> extends ObjectLoader {
		private final PendingChanges<E> changes;

		AddedLoader(PendingChanges<E> changes) {
			this.changes = changes;
		}

		@Override
		public void doLoad(Object o) {
			changes.onAdded((E)o);
		}

		@Override
		public PersistentObject getOwner() {
			return changes.index;
		}

		@Override
		public boolean pendingReferencesAllowed() {
			return false;
		}
	}

	private static final class RemovedLoader<E> extends ObjectLoader {
		private final PendingChanges<E> changes;

		RemovedLoader(PendingChanges<E> changes) {
			this.changes = changes;
		}

		@Override
		public void doLoad(Object o) {
			changes.onRemoved((E)o);
		}

		@Override
		public PersistentObject getOwner() {
			return changes.index;
		}

		@Override
		public boolean pendingReferencesAllowed() {
			return false;
		}
	}

	// We can only apply changes if *both* pending adds *and* removes are resolved, which we do
	// via loader callbacks; once both end up at zero, we apply the whole batch!
	private static final class PendingChanges<E> {
		private int remainingAdds;
		private int remainingRemoves;
		private final Set<E> added;
		private final Set<E> removed;
		private final AbstractListBasedMultiKeyIndex<E> index;

		PendingChanges(AbstractListBasedMultiKeyIndex<E> index, int initialAdds, int initialRemoves) {
			remainingAdds = initialAdds;
			remainingRemoves = initialRemoves;
			this.index = index;

			// Capacity leaves room for the expected count at a 0.75 load factor and is never below
			// 16; for example, 30 adds give (int)(30 / 0.75) + 1 = 41.
			added = new UnifiedSet<>(Math.max((int)(initialAdds / 0.75F) + 1, 16));
			removed = new UnifiedSet<>(Math.max((int)(initialRemoves / 0.75F) + 1, 16));
		}

		/**
		 * Whichever callback brings both counters to zero applies the batch. Because duplicates
		 * collapse in the set, applyChanges receives added.size(), which can be smaller than the
		 * logged count.
		 */
		void onAdded(E newlyAdded) {
			added.add(newlyAdded);
			remainingAdds--;

			if (remainingAdds == 0 && remainingRemoves == 0) {
				index.applyChanges(added.iterator(), added.size(), removed, false);
			}
		}

		void onRemoved(E newlyRemoved) {
			removed.add(newlyRemoved);
			remainingRemoves--;

			if (remainingAdds == 0 && remainingRemoves == 0) {
				index.applyChanges(added.iterator(), added.size(), removed, false);
			}
		}
	}

	/**
	 * Fills one null slot of a full-state list once its object has been loaded.
	 */
	private static final class ListSlotLoader<E> extends ObjectLoader {

		private final AbstractListBasedMultiKeyIndex<E> index;
		private final List<E> list;
		private final int position;

		ListSlotLoader(AbstractListBasedMultiKeyIndex<E> index, List<E> list, int position) {
			this.index = index;
			this.list = list;
			this.position = position;
		}

		@Override
		public void doLoad(Object o) {
			list.set(position, (E)o);
		}

		@Override
		public PersistentObject getOwner() {
			return index;
		}

		@Override
		public boolean pendingReferencesAllowed() {
			return false;
		}
	}

	/**
	 * Passes the load context's end-of-loading signal to the index as finishLoading.
	 */
	private static final class IndexLoadListener implements DatabaseLoadContext.LoadListener {

		private final AbstractListBasedMultiKeyIndex index;

		private IndexLoadListener(AbstractListBasedMultiKeyIndex index) {
			this.index = index;
		}

		@Override
		public void loadingFinished() {
			index.finishLoading();
		}
	}

	/**
	 * Returns the same exception unchanged.
	 */
	private static IOException unwrapIOException(IOException exc) {
		return exc;
	}
}
