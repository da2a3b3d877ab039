/*
 * Compacts LNIDs by moving objects from the highest occupied LNIDs into the lowest free ones.
 * create builds a collector inside a high-priority write access. That pass walks the owner chain
 * from the root, fills an LnidObjectStore indexed by LNID and collects snapshot listeners.
 * collectGarbage then runs in a write transaction on the same database with no revision stack. It
 * plans pairs of free and occupied LNIDs, renumbers the objects, stores the instruction on the
 * transaction, notifies the listeners and logs how many LNIDs were freed.
 */
package ln.imdb;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.snapshot.impl.SnapshotListener;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;

import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.impl.factory.primitive.IntLists;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LnIdGarbageCollector {

	private final LnidObjectStore store;
	/**
	 * Highest LNID of the revision seen at construction; it bounds both planning and iteration.
	 */
	private final int lastLnid;

	/**
	 * Filled only by loadObjects; each listener gets creationFinished after renaming.
	 */
	private final List<SnapshotListener> snapshotListeners = new ArrayList<>();

	@NotNull
	private final AbstractModuleIMDB imdb;

	/**
	 * Reads Transaction.current(), so it must run inside a transaction, which create provides.
	 */
	LnIdGarbageCollector(@NotNull ModuleIMDB imdb) {
		this.imdb = (AbstractModuleIMDB) imdb;
		store = new ArrayLnidStore();
		lastLnid = Transaction.current().getRevision().getLastLNID();
		loadObjects();
	}

	private void loadObjects() {
		// Sizes the store for every LNID up to lastLnid. The assert below checks that the iterator
		// put each visited object into the store at its own LNID.
		store.resizeForMaxLnid(lastLnid);
		PersistentObject<?> root = (PersistentObject<?>) imdb.getRoot();
		try (OwnerChainIterator iterator = new OwnerChainIterator(root, Transaction.current(), store)) {
			while (iterator.hasNext()) {
				PersistentObject<?> object = iterator.next().getObject();
				if (object instanceof SnapshotListener) {
					snapshotListeners.add((SnapshotListener) object);
				}
				assert store.getObject(object._ln_getLNID()) == object;
			}
		}
	}

	/**
	 * Uses an already filled store and skips loading, so no snapshot listeners are collected.
	 */
	LnIdGarbageCollector(@NotNull ModuleIMDB imdb, @NotNull LnidObjectStore store, int lastLnid) {
		this.imdb = (AbstractModuleIMDB) imdb;
		this.store = store;
		this.lastLnid = lastLnid;
	}

	void collectGarbage() throws DatabaseException {
		assert WriteTransaction.current().getIMDB() == imdb;
		if (imdb.hasRevisionStack()) {
			throw new DatabaseException(Text.valueOf("Can't execute LNID garbage collection with revision stack present"));
		}
		// Read before renaming so the log can report the old maximum next to the new one.
		int lastLnid = imdb.getLastLNID();

		RenamingInstruction instruction = applyRenaming();
		// Set even when null, so the transaction always carries the outcome of this run.
		WriteTransaction.current().setRenamingInstruction(instruction);
		if (instruction != null) {
			imdb.logMessage(
				Text.valueOf(String.format("The LNIDs of %s were optimized. %,d LNIDs could be freed (the maximum LNID could be reduced from %,d to %,d. %,d LNIDs are wasted).",
				imdb.getModuleKey(), lastLnid - instruction.maxLnID, lastLnid, instruction.maxLnID, Transaction.getLnIdConsumption(instruction.maxLnID))));
		}
		else {
			imdb.logMessage(
				Text.valueOf(String.format("The LNIDs of %s were optimized. No LNIDs could be freed (the maximum LNID is %,d. %,d LNIDs are wasted).",
				imdb.getModuleKey(), imdb.getCurrentRevision().getLastLNID(), Transaction.getLnIdConsumption(imdb.getCurrentRevision().getLastLNID()))));
		}
	}

	static LnIdGarbageCollector create(ModuleIMDB imdb) throws DatabaseException {
		try {
			// Runs the loading constructor inside a high-priority write access with unblocked
			// access enabled; the task result is the new collector.
			WriteAccess task = WriteAccess.createWriteAccess(
				"prepare LnIdGarbageCollector",
				WriteTransaction.ExecutionPriority.HIGH,
				() -> new LnIdGarbageCollector(imdb));

			task.enableUnblockedAccess();
			((AbstractModuleIMDB) imdb).execute(task);
			return (LnIdGarbageCollector) task.getResult();
		} catch (DatabaseAccessException | TimeoutException e) {
			throw new DatabaseException(e);
		}
	}

	@Nullable
	RenamingInstruction planRenaming() {
		// Two-pointer scan: lnid climbs from the bottom to the next free slot, maxLnid falls from
		// the top to the next occupied one, and each meeting before they cross records a (free,
		// occupied) pair. Example with occupied -2, 1, 3, 5 and lastLnid 5, starting at -2: pairs
		// (-1,5) and (2,3) give indices [-1,5,2,3] and a new maximum of 2.
		MutableIntList indices = IntLists.mutable.of();

		int maxLnid = lastLnid;
		// The step jumps from -1 to 1, so LNID 0 is never visited.
		for (int lnid = Transaction.getFirstLnid() + 1; lnid <= maxLnid; lnid = lnid == -1 ? 1 : lnid + 1) {
			// find next occupied high LNID
			while (lnid <= maxLnid && store.getObject(maxLnid) == null) {
				maxLnid = maxLnid == 1 ? -1 : maxLnid - 1;
			}

			// find next free low LNID
			while (lnid < maxLnid && store.getObject(lnid) != null) {
				lnid = lnid == -1 ? 1 : lnid + 1;
			}

			// Rechecked because the inner loops may stop when the pointers meet rather than on a
			// free or occupied slot.
			if (lnid < maxLnid && store.getObject(lnid) == null && store.getObject(maxLnid) != null) {
				// found one free below occupied above, mark for moving down
				indices.add(lnid);
				indices.add(maxLnid);
				maxLnid = maxLnid == 1 ? -1 : maxLnid - 1;
			}
			else {
				// otherwise stop
				break;
			}
		}

		assert indices.size() % 2 == 0;

		// Null when nothing can move; otherwise maxLnid is the highest LNID still occupied after
		// the planned moves.
		return indices.isEmpty() ? null : new RenamingInstruction(maxLnid, indices.toArray());
	}

	/**
	 * Visits stored objects in ascending LNID order up to lastLnid. hasNext parks the object it
	 * finds in pending, so repeated hasNext calls do not skip objects.
	 */
	IteratorUtil.ClosableIterator<PersistentObject<?>> objectIterator() {
		return new IteratorUtil.ClosableIterator<PersistentObject<?>>() {

			private int nextLnid = Transaction.getFirstLnid();
			private PersistentObject<?> pending = null;

			@Override
			public void close() {}

			@Override
			public boolean hasNext() {
				if (pending != null) {
					return true;
				}
				while (nextLnid <= lastLnid) {
					pending = store.getObject(nextLnid++);
					if (pending != null) {
						return true;
					}
				}
				return false;
			}

			@Override
			public PersistentObject<?> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				PersistentObject next = pending;
				pending = null;
				return next;
			}
		};
	}

	@Nullable
	private RenamingInstruction applyRenaming() throws DatabaseException {
		RenamingInstruction instruction = planRenaming();
		if (instruction != null) {
			instruction.renumberObjects(Transaction.current(), "garbageCollectLnIds", true, true, store);
		}

		// Listeners are notified whether or not any LNID was renumbered.
		snapshotListeners.forEach(SnapshotListener::creationFinished);

		return instruction;
	}
}
