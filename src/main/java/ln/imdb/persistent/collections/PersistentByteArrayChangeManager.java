/*
 * Keeps revision-scoped versions of PersistentByteArray contents, and writes and reads them in the
 * log. storeBytes writes the object's field directly when the current transaction created it;
 * otherwise it records the array under the transaction's revision. resolveBytes walks the revision
 * chain to find the newest version, and writeToDatabase later moves a revision's entry into the
 * field. In the log an array is a length followed by its bytes, with -1 meaning null.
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

public class PersistentByteArrayChangeManager extends AbstractChangeManager<PersistentByteArray, PersistentByteArrayChangeManager.ByteArrayChanges> {

	@Override
	public void fillLog(PersistentByteArray po, WriteLogHandler w, boolean delta) throws IOException {
		// With delta, only this revision's own entry is logged. Otherwise the value is
		// resolved through the revision chain.
		byte[] data = delta ? getChanges(po).bytesAt(w.getRevision()) : resolveBytes(po, w.getTransaction());
		// EMPTY is the null marker, so it logs as -1 just like null; a genuine zero-length array
		// logs as length 0 and reads back as one.
		if (data == null || data == EMPTY) {
			w.writeInteger(-1);
		} else {
			w.writeInteger(data.length);
			w.writeBytes(data);
		}
	}

	@Override
	public void apply(PersistentByteArray po, ReadLogHandler r, boolean delta) throws IOException {
		byte[] array;
		int count = r.readInteger();
		if (count < 0) {
			array = null;
		} else {
			array = new byte[count];
			r.readBytes(array);
		}
		po.setData(array);
	}
	
	byte[] resolveBytes(PersistentByteArray po, Transaction txn) {
		ByteArrayChanges changes = getChanges(po);
		if (changes == null)
			return po.getData();

		// Walks from the transaction's revision toward older base revisions. With R3 based on R2
		// based on R1, no entry at R3 and bytes b at R2 gives b; reaching the revision that
		// created the object returns the field instead.
		for (Revision r = txn.getRevision(); r != null; r = r.getBaseRevision()) {
			if (r.isNewObject(po))
				return po.getData();
			byte[] result = changes.bytesAt(r);
			if (result != null)
				return result == EMPTY ? null : result;
		}
		return po.getData();
	}
	
	private static final byte[] EMPTY = new byte[0];

    void storeBytes(PersistentByteArray po, byte[] newArray, Transaction txn) {
		if (txn.isNewObject(po)) {
			po.setData(newArray);
		} else {
			ByteArrayChanges changes = getChanges(po);
			if (changes == null) {
				changes = new ByteArrayChanges();
				putChanges(po, changes, txn);
			}
			// A ConcurrentHashMap cannot hold null, and bytesAt returning null already means no
			// entry, so EMPTY stands for a stored null.
			changes.putBytes(txn.getRevision(), newArray != null ? newArray : EMPTY);
			txn.checkLockAndRegisterChange(po, true);
		}
	}
	
	static final class ByteArrayChanges implements Changes<PersistentByteArray> {
		private final Map<Revision, byte[]> entries
				= new ConcurrentHashMap<Revision, byte[]>(3, 0.75f, 1);

		@Override
		public void writeToDatabase(PersistentByteArray po, Revision revision) {
			// Consumes this revision's entry and makes it the field value; the EMPTY marker
			// stands for null.
			byte[] array = entries.remove(revision);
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

		byte[] bytesAt(Revision revision) {
			return entries.get(revision);
		}

		void putBytes(Revision revision, byte[] array) {
			entries
					.put(revision, array);
		}

	}
	
}
