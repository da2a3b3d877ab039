/*
 * Keeps revision-scoped versions of PersistentLongArray contents and serialises them, in the same
 * way as the byte-array manager. storeLongs records a write, resolveLongs finds the visible
 * version, writeToDatabase moves a revision's entry into the field, and fillLog and apply move the
 * value through the log.
 */
package ln.imdb.persistent.collections;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.imdb.Revision;
import ln.imdb.persistent.AbstractChangeManager;
import ln.imdb.persistent.Changes;
import ln.imdb.serialize.ReadLogHandler;
import ln.imdb.serialize.WriteLogHandler;
import ln.imdb.txn.Transaction;

public class PersistentLongArrayChangeManager extends AbstractChangeManager<PersistentLongArray, PersistentLongArrayChangeManager.LongArrayChanges> {

	@Override
	public void fillLog(PersistentLongArray po, WriteLogHandler w, boolean delta) throws IOException {
		// With delta, only this revision's own entry is written; otherwise the resolved value is
		// written. A log entry is a count followed by that many longs, or -1 for null.
		long[] data = delta ? getChanges(po).longsAt(w.getRevision()) : resolveLongs(po, w.getTransaction());
		if (data == null || data == EMPTY) {
			w.writeInteger(-1);
		} else {
			w.writeInteger(data.length);
			for (long l : data) {
				w.writeLong(l);
			}
		}
	}

	@Override
	public void apply(PersistentLongArray po, ReadLogHandler r, boolean delta) throws IOException {
		long[] array;
		int count = r.readInteger();
		// A negative count reads back as null, and a count of 0 gives a zero-length array,
		// matching what fillLog writes.
		if (count < 0) {
			array = null;
		} else {
			array = new long[count];
			for (int i = 0; i < count; i++) {
				array[i] = r.readLong();
			}
		}
		po.setData(array);
	}
	
	long[] resolveLongs(PersistentLongArray po, Transaction txn) {
		LongArrayChanges changes = getChanges(po);
		if (changes == null)
			return po.getData();

		for (Revision r = txn.getRevision(); r != null; r = r.getBaseRevision()) {
			if (r.isNewObject(po))
				return po.getData();
			long[] result = changes.longsAt(r);
			if (result != null)
				return result == EMPTY ? null : result;
		}
		return po.getData();
	}
	
	/**
	 * Marker for a stored null, because entries cannot hold null and longsAt returning null
	 * already means that revision has no entry; the checks compare identity, so only this instance
	 * counts.
	 */
	private static final long[] EMPTY = new long[0];

    void storeLongs(PersistentLongArray po, long[] newArray, Transaction txn) {
		// resolveLongs returns the field once it reaches the creating revision, so an object
		// created in this transaction gets the field written directly and no change registered.
		if (txn.isNewObject(po)) {
			po.setData(newArray);
		} else {
			LongArrayChanges changes = getChanges(po);
			if (changes == null) {
				changes = new LongArrayChanges();
				putChanges(po, changes, txn);
			}
			changes.putLongs(txn.getRevision(), newArray != null ? newArray : EMPTY);
			txn.checkLockAndRegisterChange(po, true);
		}
	}
	
	static final class LongArrayChanges implements Changes<PersistentLongArray> {
		private final Map<Revision, long[]> entries
				= new ConcurrentHashMap<Revision, long[]>(3, 0.75f, 1);

		@Override
		public void writeToDatabase(PersistentLongArray po, Revision revision) {
			// Consumes this revision's entry and makes it the field value; the EMPTY marker
			// stands for null.
			long[] array = entries.remove(revision);
			po.setData(array == EMPTY ? null : array);
		}

		@Override
		public boolean isEmpty() {
			return entries.isEmpty();
		}

		@Override
		public void clear(Revision revision) {
			entries.remove(revision);
		}

		long[] longsAt(Revision revision) {
			return entries.get(revision);
		}

		void putLongs(Revision revision, long[] array) {
			entries
					.put(revision, array);
		}

	}
	
}
