/*
 * Keeps uncommitted additions and removals for a tree-based multi-key index, one RevisionChanges
 * per revision in a TreeMap ordered by Revision, and writes them to logs or replays them from
 * logs. addElement and removeElement change the index directly when the current transaction
 * created it; otherwise they record the edit for the transaction's revision and register the index
 * as changed. Size and iteration layer each revision up to the transaction's own over the stored
 * tree and stop at the first later revision. writeToDatabase removes a revision's record and
 * applies it to the tree, while clearChanges only drops it. A read-write lock guards
 * changesByRevision.
 */
package ln.imdb.persistent.indices;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ln.imdb.Revision;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.SingleReferencedPersistentObject;
import ln.imdb.serialize.ObjectLoader;
import ln.imdb.serialize.ReadLogHandler;
import ln.imdb.serialize.WriteLogHandler;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;

import org.eclipse.collections.impl.factory.Sets;
import org.jetbrains.annotations.NotNull;

class TreeIndexChanges<E> extends MultiKeyIndexChangeManager<E, TreeBasedMultiKeyIndex<E>> {

	/**
	 * Net edits of one revision: additions sit in a key tree so they can be searched by key, and
	 * removals sit in a set. Each record call first tries to cancel the opposite pending edit.
	 */
	private static class RevisionChanges<E> {
		private final Node<E> pendingAdditions = new MapInnerNode<>();
		private final Set<E> pendingRemovals = Sets.mutable.empty();

		void applyTo(TreeBasedMultiKeyIndex<E> index) {
			// Removals run before insertions.
			for (E removal: pendingRemovals) {
				index.removeElement(removal);
			}
			for (E addition: pendingAdditions) {
				index.insert(addition);
			}
		}

		void recordAdd(TreeBasedMultiKeyIndex<E> index, E added) {
			// Adding back an element that was removed earlier in this revision only cancels that
			// removal.
			if (pendingRemovals.remove(added)) {
				// Our job here is done
				return;
			}
			// The element's comparator field values and the index's key positions decide its place
			// in the additions tree, starting at depth 0.
			List<Object> keys = index.getComparator().getFieldValues(added);
			int[] keyPositions = index.getKeyPositions();

			pendingAdditions.addElement(keys, keyPositions, 0, added);
		}

		private void recordRemove(TreeBasedMultiKeyIndex<E> index, E removed) {
			List<Object> keys = index.getComparator().getFieldValues(removed);
			int[] keyPositions = index.getKeyPositions();

			// Removing an element that was added in this revision cancels the addition; otherwise
			// it is recorded as a removal from the stored tree.
			if (!pendingAdditions.removeElement(keys, keyPositions, 0, removed)) {
				pendingRemovals.add(removed);
			}
		}

		/**
		 * For example, 3 pending additions and 1 pending removal give 2.
		 */
		int netSize() {
			return pendingAdditions.size() - pendingRemovals.size();
		}
	}

	private final NavigableMap<Revision, RevisionChanges<E>> changesByRevision = new TreeMap<>();
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	@Override
	protected void doFillLog(TreeBasedMultiKeyIndex<E> index, WriteLogHandler handler, boolean delta)
			throws IOException {

		if (!delta) {
			// Write out the key positions branches are being partitioned with
			{
				int[] keyPositions = index.getKeyPositions();
				handler.writeInteger(keyPositions.length);
				for (int key : keyPositions) {
					handler.writeInteger(key);
				}
			}

			int sizeToWrite = getSizeForTransaction(index, handler.getTransaction());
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

			// The reader loops exactly sizeToWrite times, so the two counts must match; this is
			// checked only when assertions are enabled.
			assert objectsWritten == sizeToWrite : "snh in TBICM";
		} else {
			RevisionChanges<E> changes;

			lock.readLock().lock();

			try {
				// Delta format is the addition count, the removal count, the additions, then the
				// removals, taken from the handler's revision, which is fetched under the read
				// lock.
				changes = changesByRevision.get(handler.getRevision());
			} finally {
				lock.readLock().unlock();
			}

			handler.writeInteger(changes.pendingAdditions.size());
			handler.writeInteger(changes.pendingRemovals.size());

			for (Object next: changes.pendingAdditions) {
				handler.writePersistentObjectAsReference((PersistentObject)next, index);
			}
			for (Object next: changes.pendingRemovals) {
				handler.writePersistentObjectAsReference((PersistentObject)next, index);
			}
		}
	}

	@Override
	protected void doApply(TreeBasedMultiKeyIndex<E> index, ReadLogHandler handler, boolean delta)
			throws IOException {
		if (!delta) {
			// Key positions are read back and set before the element loop runs.
			int keyCount = handler.readInteger();
			int[] keyPositions = new int[keyCount];
			try {
				for (int k = 0; k < keyCount; k++) {
					keyPositions[k] = handler.readInteger();
				}
			} catch (IOException exc) {
				throw unwrapIOException(exc);
			}
			index.setKeyPositions(keyPositions);
		}
		int additions = handler.readInteger();
		// Full-state logs carry no removal count, so removals stays 0 and only the addition loop
		// runs.
		int removals = 0;

		if (delta) {
			removals = handler.readInteger();
		}

		for (int i = 0; i < additions; i++) {
			int objectId = handler.readInteger();
			PersistentObject nextAddition = handler.getLoadContext().getObject(objectId, false);
			try {
				if (nextAddition != null) {
					SingleReferencedPersistentObject.addOwnerInformationIfNecessary(nextAddition, index);
					index.insert((E)nextAddition);
				} else {
					// An object that is not loaded yet is inserted by a loader when it arrives;
					// removals below work the same way, so the tree ends up the same, only later
					// than for ids already resolved.
					handler.getLoadContext().addPendingReference(objectId, new AddedLoader<>(index));
				}
			} catch (IOException exc) {
				throw unwrapIOException(exc);
			}
		}
		for (int i = 0; i < removals; i++) {
			int objectId = handler.readInteger();
			PersistentObject nextRemoval = handler.getLoadContext().getObject(objectId, false);
			try {
				if (nextRemoval != null) {
					SingleReferencedPersistentObject.addOwnerInformationIfNecessary(nextRemoval, index);
					index.removeElement((E)nextRemoval);
				} else {
					handler.getLoadContext().addPendingReference(objectId, new RemovedLoader<>(index));
				}
			} catch (IOException exc) {
				throw unwrapIOException(exc);
			}
		}
	}

	@Override
	public void writeToDatabase(TreeBasedMultiKeyIndex<E> index, Revision revision) {
		RevisionChanges<E> changes;

		lock.writeLock().lock();
		try {
			// The record is removed under the write lock and applied outside it.
			changes = changesByRevision.remove(revision);
		} finally {
			lock.writeLock().unlock();
		}

		changes.applyTo(index);
	}

	@Override
	public void clearChanges(TreeBasedMultiKeyIndex<E> index, Revision revision) {
		lock.writeLock().lock();
		try {
			RevisionChanges<E> changesForRevision = changesByRevision.remove(revision);
			assert changesForRevision != null
					: "snh: there were no changes to clear, but index "+index+" was registered for changes";
		} finally {
			lock.writeLock().unlock();
		}
	}

	void addElement(TreeBasedMultiKeyIndex<E> index, E added) {
		Transaction transaction = WriteTransaction.current();

		// An index created by this transaction is changed directly, with no per-revision record.
		if (transaction.isNewObject(index)) {
			index.insert(added);
		} else {
			// changesFor holds the write lock only for the lookup; the record call runs after the
			// lock is released.
			RevisionChanges<E> changesForRevision = changesFor(transaction.getRevision());

			changesForRevision.recordAdd(index, added);
			transaction.checkLockAndRegisterChange(index, true);
		}
	}

	void removeElement(TreeBasedMultiKeyIndex<E> index, E element) {
		Transaction transaction = WriteTransaction.current();

		if (transaction.isNewObject(index)) {
			index.removeElement(element);
		} else {
			RevisionChanges<E> changesForRevision = changesFor(transaction.getRevision());

			changesForRevision.recordRemove(index, element);
			transaction.checkLockAndRegisterChange(index, true);
		}
	}

	int getSizeForTransaction(TreeBasedMultiKeyIndex<E> index, Transaction transaction) {
		int total = 0;

		lock.readLock().lock();

		try {
			// Entries run in ascending Revision order, so the walk stops at the first revision
			// after the transaction's. For example, 10 stored elements, +2 at the transaction's
			// revision and -1 at a later one give 12.
			for (Map.Entry<Revision, RevisionChanges<E>> next: changesByRevision.entrySet()) {
				if (next.getKey().compareTo(transaction.getRevision()) <= 0) {
					total += next.getValue().netSize();
				} else {
					break;
				}
			}
		} finally {
			lock.readLock().unlock();
		}

		return index.countElements() + total;
	}

	Iterator<E> iterateWithList(TreeBasedMultiKeyIndex<E> index, Iterator<E> baseIt, List<Object> positional) {
		Transaction txn = Transaction.current();

		// An index created by this transaction has no per-revision records, so the base iterator
		// is returned as it is.
		if (txn.isNewObject(index)) {
			return baseIt;
		}

		return aggregatedIteratorWithList(index, txn.getRevision(), baseIt, positional);
	}

	Iterator<E> iterate(TreeBasedMultiKeyIndex<E> index, Iterator<E> baseIt, Transaction transaction) {
		if (transaction.isNewObject(index)) {
			return baseIt;
		}

		return aggregatedIterator(transaction.getRevision(), baseIt);
	}

	@NotNull
	private RevisionChanges<E> changesFor(Revision revision) {
		lock.writeLock().lock();
		try {
			return changesByRevision.computeIfAbsent(revision, (rev) -> new RevisionChanges<>());
		} finally {
			lock.writeLock().unlock();
		}
	}

	private Iterator<E> aggregatedIterator(Revision from, Iterator<E> baseIt) {
		Iterator<E> result = baseIt;

		lock.readLock().lock();

		try {
			// Each revision up to from wraps the iterator with its additions and removals, oldest
			// first.
			for (Map.Entry<Revision, RevisionChanges<E>> e: changesByRevision.entrySet()) {
				if (e.getKey().compareTo(from) <= 0) {
					RevisionChanges<E> c = e.getValue();

					result = IndexUtils.createAddRemoveIterator(
					    result, c.pendingAdditions.iterator(), c.pendingRemovals);
				} else {
					break;
				}
			}
		} finally {
			lock.readLock().unlock();
		}

		return result;
	}

	private Iterator<E> aggregatedIteratorWithList(TreeBasedMultiKeyIndex<E> index, Revision mostRecentRevision,
						       Iterator<E> baseIt, List<Object> positional) {
		Iterator<E> result = baseIt;

		lock.readLock().lock();

		try {
			for (Map.Entry<Revision, RevisionChanges<E>> e: changesByRevision.entrySet()) {
				if (e.getKey().compareTo(mostRecentRevision) <= 0) {
					RevisionChanges<E> c = e.getValue();
					// getValues narrows the additions to those matching the positional keys;
					// removals are passed in whole.
					Iterator<E> matchingAdditions = c.pendingAdditions.getValues(positional, index.getKeyPositions(), 0);

					result = IndexUtils.createAddRemoveIterator(result, matchingAdditions, c.pendingRemovals);
				} else {
					break;
				}
			}
		} finally {
			lock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Completes a logged addition by inserting the object once the load context resolves it.
	 */
	private static final class AddedLoader<E> extends ObjectLoader {
		private final TreeBasedMultiKeyIndex<E> index;

		AddedLoader(TreeBasedMultiKeyIndex<E> index) {
			this.index = index;
		}

		@Override
		public void doLoad(Object o) {
			index.insert((E)o);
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
	 * Completes a logged removal by removing the object once it is resolved.
	 */
	private static final class RemovedLoader<E> extends ObjectLoader {
		private final TreeBasedMultiKeyIndex<E> index;

		RemovedLoader(TreeBasedMultiKeyIndex<E> index) {
			this.index = index;
		}

		@Override
		public void doLoad(Object o) {
			index.removeElement((E)o);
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
	 * Returns the same exception unchanged.
	 */
	private static IOException unwrapIOException(IOException exc) {
		return exc;
	}
}
