/*
 * Buffers the adds and removes made to a list-based single-key index, with one change set per
 * revision, until that revision is written into the index or dropped. Transactions record changes
 * through addEntry and removeEntry. Readers see the stored elements layered with every change set
 * at or before their own revision, and writeToDatabase takes a revision's set out and applies it.
 * The same class writes the index to a log, either as a full element list or as one revision's
 * adds and removes, and reads it back. Objects that are not loaded yet are handed to pending
 * loaders, and a read-write lock guards the revision map.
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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records the changes to an index per revision until they are written into the index.
 */
abstract class AbstractSingleKeyIndexChangeTracker<K, V> extends AbstractSingleKeyChangeManager<K, V, AbstractListBasedSingleKeyIndex<K, V>> {

	/**
	 * Ordered by Revision comparison, so iteration runs from oldest to newest and the scans below
	 * can stop at the first revision past the reader's.
	 */
	private final NavigableMap<Revision, ListSingleKeyIndexChanges<K, V>> changesByRevision = new TreeMap<>();

	/**
	 * Guards changesByRevision only; the change sets themselves are read and applied outside it.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	@Override
	public void writeToDatabase(AbstractListBasedSingleKeyIndex<K, V> index, Revision revision) {
		final ListSingleKeyIndexChanges<K, V> changes;
		// The set is taken out of the map under the write lock and applied to the index only after
		// the lock is released, so readers are not held up while the index is updated.
		lock.writeLock().lock();
		try {
			changes = changesByRevision.remove(revision);
		} finally {
			lock.writeLock().unlock();
		}
		changes.applyTo(index);
	}

	@Override
	public void clearChanges(AbstractListBasedSingleKeyIndex<K, V> index, Revision revision) {
		lock.writeLock().lock();
		try {
			changesByRevision.remove(revision);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	protected void doFillLog(AbstractListBasedSingleKeyIndex<K, V> index, WriteLogHandler writeLogHandler, boolean revisionContainsChanges) throws IOException {
		// Without changes in this revision the whole index is written as a snapshot: first the
		// element count seen by the transaction, then each element as a reference.
		if (!revisionContainsChanges) {
			int count = countAtRevision(index, writeLogHandler.getTransaction());
			writeLogHandler.writeInteger(count);
			int written = 0;
			final Iterator<V> iterator = index.doGetAllElements(writeLogHandler.getTransaction());
			try {
				while (iterator.hasNext()) {
					writeLogHandler.writePersistentObjectAsReference((PersistentObject) iterator.next(), index);
					written++;
				}
			} catch (IOException e) {
				throw wrapIOException(e);
			}
			// The count comes from countAtRevision while the elements come from the layered
			// iterator, so the two paths must agree on what the transaction sees.
			assert count == written : "snh in " + getClass().getSimpleName();
		} else {
			// With changes, only this revision's set is written: add count, remove count, the
			// added values, then the removed values, which is the layout doApply reads back; if no
			// set exists for the revision nothing is written.
			ListSingleKeyIndexChanges<K, V> changes = getChanges(writeLogHandler.getRevision());
			if (changes != null) {
				writeLogHandler.writeInteger(changes.size());
				writeLogHandler.writeInteger(changes.getRemovedValues().size());
				final Iterator<V> iterator = changes.reverseIterator(index);
				try {
					while (iterator.hasNext()) {
						writeLogHandler.writePersistentObjectAsReference((PersistentObject) iterator.next(), index);
					}
				} catch (IOException e) {
					throw wrapIOException(e);
				}
				for (V value : changes.getRemovedValues()) {
					writeLogHandler.writePersistentObjectAsReference((PersistentObject) value, index);
				}
			}
		}
	}

	@Override
	protected void doApply(AbstractListBasedSingleKeyIndex<K, V> index, ReadLogHandler readLogHandler, boolean revisionContainsChanges) throws IOException {
		// Reads the two layouts that doFillLog writes, chosen by the same flag.
		if (revisionContainsChanges) {
			int addCount = readLogHandler.readInteger();
			int removeCount = readLogHandler.readInteger();
			// Objects not yet loaded are recorded later through loaders; the merge into the index
			// happens when the last add or remove is recorded, whichever arrives last.
			PendingChangeSets<K, V> changes = new PendingChangeSets<>(index, addCount, removeCount);
			for (int i = 0; i < addCount; i++) {
				int elementId = readLogHandler.readInteger();
				PersistentObject object = readLogHandler.getLoadContext().getObject(elementId, false);
				try {
					if (object != null) {
						SingleReferencedPersistentObject.addOwnerInformationIfNecessary(object, index);
						changes.recordAdded((V) object);
					} else {
						// The loader records the object as added once the load context resolves
						// elementId.
						readLogHandler.getLoadContext().addPendingReference(elementId, new AddedValueLoader<>(changes));
					}
				} catch (IOException e) {
					throw wrapIOException(e);
				}
			}
			for (int i = 0; i < removeCount; i++) {
				int elementId = readLogHandler.readInteger();
				PersistentObject object = readLogHandler.getLoadContext().getObject(elementId, false);
				try {
					if (object != null) {
						SingleReferencedPersistentObject.addOwnerInformationIfNecessary(object, index);
						changes.recordRemoved((V) object);
					} else {
						readLogHandler.getLoadContext().addPendingReference(elementId, new RemovedValueLoader<>(changes));
					}
				} catch (IOException e) {
					throw wrapIOException(e);
				}
			}
		} else {
			// Snapshot case: a slot whose object is not loaded yet gets null and is overwritten
			// later by a ListSlotLoader at the same position i, so the list keeps its length and
			// order.
			int size = readLogHandler.readInteger();
			FastList<V> list = new FastList<>(size);
			for (int i = 0; i < size; i++) {
				int elementId = readLogHandler.readInteger();
				PersistentObject object = readLogHandler.getLoadContext().getObject(elementId, true);
				try {
					if (object != null) {
						SingleReferencedPersistentObject.addOwnerInformationIfNecessary(object, index);
						list.add((V) object);
					} else {
						list.add(null);
						readLogHandler.getLoadContext().addPendingReference(elementId, new ListSlotLoader<K, V>(index, list, i));
					}
				} catch (IOException e) {
					throw wrapIOException(e);
				}
			}
			index.setElements(list);
		}
		// Registered in both cases so the index is told when the whole load has ended.
		readLogHandler.getLoadContext().registerLoadListener(index, new IndexLoadListener(index));
	}

	/**
	 * Records the add in the change set of the transaction's revision, creating that set if
	 * needed, and then registers the index as changed with the transaction.
	 */
	final void addEntry(AbstractListBasedSingleKeyIndex<K, V> index, V value, Transaction txn) {
		final ListSingleKeyIndexChanges<K, V> changes = getOrCreateChanges(txn.getRevision());
		changes.applyAdd(index, value);
		txn.checkLockAndRegisterChange(index, true);
	}

	final void removeEntry(AbstractListBasedSingleKeyIndex<K, V> index, V value, Transaction txn) {
		final ListSingleKeyIndexChanges<K, V> changes = getOrCreateChanges(txn.getRevision());
		changes.applyRemove(index, value);
		txn.checkLockAndRegisterChange(index, true);
	}

	/**
	 * Adds the net growth of each change set up to the transaction's revision to the stored count.
	 * Example: 10 stored elements, revision 1 with 3 added and 1 removed, revision 2 with 2 added
	 * and 0 removed, read at revision 2: 10 + (3 - 1) + (2 - 0) = 14.
	 */
	final int countAtRevision(AbstractListBasedSingleKeyIndex<K, V> index, Transaction transaction) {
		int result = index.elementCount();
		lock.readLock().lock();
		try {
			for (Map.Entry<Revision, ListSingleKeyIndexChanges<K, V>> change : changesByRevision.entrySet()) {
				if (change.getKey().compareTo(transaction.getRevision()) <= 0) {
					ListSingleKeyIndexChanges<K, V> changes = change.getValue();
					result += changes.size() - changes.getRemovedValues().size();
				} else {
					break;
				}
			}
		} finally {
			lock.readLock().unlock();
		}
		return result;
	}

	final Iterator<V> filterIteratorByKey(AbstractListBasedSingleKeyIndex<K, V> index, Iterator<V> diskIterator, K key, Transaction transaction) {
		return applyKeyChangesUpTo(index, transaction.getRevision(), diskIterator, key);
	}

	final Iterator<V> applyChanges(AbstractListBasedSingleKeyIndex<K, V> index, Iterator<V> diskIterator, Transaction transaction) {
		return applyChangesUpTo(index, transaction.getRevision(), diskIterator);
	}

	@NotNull
	protected abstract ListSingleKeyIndexChanges<K, V> createChanges();

	@Nullable
	protected ListSingleKeyIndexChanges<K, V> getChanges(Revision revision) {
		lock.readLock().lock();
		try {
			return changesByRevision.get(revision);
		} finally {
			lock.readLock().unlock();
		}
	}

	@NotNull
	private ListSingleKeyIndexChanges<K, V> getOrCreateChanges(Revision revision) {
		lock.writeLock().lock();
		try {
			return changesByRevision.computeIfAbsent(revision, rev -> createChanges());
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Wraps the iterator once per change set at or before the revision, oldest first, so the
	 * newest revision's layer ends up outermost. Each layer combines the inner iterator with that
	 * revision's added values and its removed set, and the wrappers are built under the read lock.
	 */
	private Iterator<V> applyChangesUpTo(AbstractListBasedSingleKeyIndex<K, V> index, Revision revision, Iterator<V> iterator) {
		Iterator<V> result = iterator;
		lock.readLock().lock();
		try {
			for (Map.Entry<Revision, ListSingleKeyIndexChanges<K, V>> change : changesByRevision.entrySet()) {
				if (change.getKey().compareTo(revision) <= 0) {
					ListSingleKeyIndexChanges<K, V> changes = change.getValue();
					result = IndexUtils.<V>createAddRemoveIterator(result, changes.reverseIterator(index), changes.getRemovedValues());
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
	 * Same layering as applyChangesUpTo, but each revision contributes only its added values for
	 * the given key.
	 */
	private Iterator<V> applyKeyChangesUpTo(AbstractListBasedSingleKeyIndex<K, V> index, Revision revision, Iterator<V> iterator, K key) {
		Iterator<V> result = iterator;
		lock.readLock().lock();
		try {
			for (Map.Entry<Revision, ListSingleKeyIndexChanges<K, V>> change : changesByRevision.entrySet()) {
				if (change.getKey().compareTo(revision) <= 0) {
					ListSingleKeyIndexChanges<K, V> changes = change.getValue();
					result = IndexUtils.<V>createAddRemoveIterator(result, changes.iteratorFromKey(key, index), changes.getRemovedValues());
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
	 * Returns the same exception, so callers rethrow the original IOException.
	 */
	private static IOException wrapIOException(IOException e) {
		return e;
	}

	/**
	 * Loader for an added value whose object was not loaded when the log was read; it passes the
	 * object to the shared PendingChangeSets.
	 */
	private static final class AddedValueLoader<K, V> extends ObjectLoader {
		private final AbstractSingleKeyIndexChangeTracker.PendingChangeSets<K, V> changes;

		AddedValueLoader(PendingChangeSets<K, V> changes) {
			this.changes = changes;
		}

		@Override
		public void doLoad(Object object) {
			changes.recordAdded((V) object);
		}

		@Override
		public PersistentObject getOwner() {
			return changes.index;
		}

		/**
		 * Returns false, unlike ListSlotLoader, which returns true.
		 */
		@Override
		public boolean pendingReferencesAllowed() {
			return false;
		}
	}

	private static final class RemovedValueLoader<K, V> extends ObjectLoader {
		private final AbstractSingleKeyIndexChangeTracker.PendingChangeSets<K, V> changes;

		RemovedValueLoader(PendingChangeSets<K, V> changes) {
			this.changes = changes;
		}

		@Override
		public void doLoad(Object object) {
			changes.recordRemoved((V) object);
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

	/**
	 * Fills one null slot of the snapshot list once the object for that slot has been loaded.
	 */
	private static final class ListSlotLoader<K, V> extends ObjectLoader {
		private final AbstractListBasedSingleKeyIndex<K, V> index;
		private final List<V> list;
		private final int position;

		ListSlotLoader(AbstractListBasedSingleKeyIndex<K, V> index, List<V> list, int position) {
			this.index = index;
			this.list = list;
			this.position = position;
		}

		@Override
		public void doLoad(Object object) {
			list.set(position, (V) object);
		}

		@Override
		public PersistentObject getOwner() {
			return index;
		}

		@Override
		public boolean pendingReferencesAllowed() {
			return true;
		}
	}

	/**
	 * Collects one revision's adds and removes while some of their objects are still loading; the
	 * counters start at the counts read from the log, and each record call lowers one of them.
	 */
	private static final class PendingChangeSets<K, V> {
		private int pendingAdds;
		private int pendingRemoves;
		private final Set<V> addedSet;
		private final Set<V> removedSet;
		private final AbstractListBasedSingleKeyIndex<K, V> index;

		PendingChangeSets(AbstractListBasedSingleKeyIndex<K, V> index, int addCount, int removeCount) {
			this.pendingAdds = addCount;
			this.pendingRemoves = removeCount;
			this.index = index;
			// Sized for the expected count at a 0.75 load factor with a minimum of 16: 30 adds
			// give 30 / 0.75 + 1 = 41, while 6 adds give 9, which is raised to 16.
			this.addedSet = new UnifiedSet<>(Math.max((int) (addCount / 0.75F) + 1, 16));
			this.removedSet = new UnifiedSet<>(Math.max((int) (removeCount / 0.75F) + 1, 16));
		}

		void recordAdded(V value) {
			addedSet.add(value);
			pendingAdds--;
			// The merge runs once both counters reach zero; if the log held no adds and no
			// removes, no record call happens and nothing is merged.
			if (pendingAdds == 0 && pendingRemoves == 0) {
				index.mergeChanges(addedSet.iterator(), addedSet.size(), removedSet, false);
			}
		}

		void recordRemoved(V value) {
			removedSet.add(value);
			pendingRemoves--;
			if (pendingAdds == 0 && pendingRemoves == 0) {
				index.mergeChanges(addedSet.iterator(), addedSet.size(), removedSet, false);
			}
		}
	}

	/**
	 * Forwards the load context's end-of-load notice to the index.
	 */
	private static final class IndexLoadListener implements DatabaseLoadContext.LoadListener {
		private final AbstractListBasedSingleKeyIndex index;

		private IndexLoadListener(AbstractListBasedSingleKeyIndex index) {
			this.index = index;
		}

		@Override
		public void loadingFinished() {
			index.onLoadingFinished();
		}
	}
}
