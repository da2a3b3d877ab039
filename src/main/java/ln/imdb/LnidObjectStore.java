package ln.imdb;

import com.lucanet.base.sugar.ShouldNeverHappenException;

import ln.imdb.persistent.PersistentObject;
import ln.imdb.txn.Transaction;

abstract class LnidObjectStore {

	private final int firstLnid = Transaction.getFirstLnid();

	/**
	 * Negative LNIDs map to low index lnid - firstLnid; if firstLnid were -5, LNID -5 maps to 0
	 * and -1 maps to 4. Positive LNIDs use their own value as index.
	 */
	final PersistentObject<?> getObject(int lnid) {
		assert lnid != 0 : "cannot request object for LNID 0";
		if (lnid < 0) {
			assert lnid >= firstLnid : "unexpected small LNID: " + lnid;
			return getLowObject(lnid - firstLnid);
		}
		else {
			return getHighObject(lnid);
		}
	}

	final int toIndex(int lnid){
		assert lnid != 0 : "cannot request object for LNID 0";
		if (lnid < 0) {
			assert lnid >= firstLnid : "unexpected small LNID: " + lnid;
			return lnid - firstLnid;
		}
		else {
			return lnid;
		}
	}

	/**
	 * Moves an object from one LNID to another and clears the original LNID.
	 * Fails if both LNIDs are equal or if {@code clear} is set and the target LNID was occupied.
	 */
	final void moveObject(int fromLnid, int toLnid, boolean clear) {
		// The target is written before the source is cleared. With equal LNIDs the object
		// therefore ends up removed. Any exception is thrown after the store was already changed,
		// and an overwritten target is lost.
		PersistentObject<?> targetValue = setObject(toLnid, getObject(fromLnid));
		setObject(fromLnid, null);
		if (fromLnid != toLnid && (!clear || targetValue == null)) {
			return;
		}
		throw new ShouldNeverHappenException("moveObject(" + fromLnid + "," + toLnid + "," + clear + "): should never happen");
	}

	abstract PersistentObject<?> setObject(int lnid, PersistentObject<?> object);

	/**
	 * Resizes the arrays for negative and positive LNIDs, keeping their contents.
	 */
	abstract void resizeArrays(int negativeCapacity, int positiveCapacity);

	final void resizeForMaxLnid(int maxLnid) {
		assert Transaction.getFirstLnid() <= 0 : "unexpected first LNID";
		assert maxLnid >= Transaction.getFirstLnid() : "unexpected max LNID " + maxLnid;
		assert maxLnid <= Transaction.getLastLnid() : "unexpected max LNID " + maxLnid;

		// Counted in long to avoid int overflow when maxLnid is near the top of the range.
		// Example: with firstLnid -5 and maxLnid 3, capacity is 9, which gives 5 negative slots
		// and 4 positive slots (indices 0 to 3).
		long capacity = (long) maxLnid - Transaction.getFirstLnid() + 1;
		resizeArrays((int) Math.min(-firstLnid, capacity), (int) Math.max(0, capacity + firstLnid));
	}

	abstract PersistentObject<?> getLowObject(int index);
	abstract PersistentObject<?> getHighObject(int index);

	abstract int getNegativeCapacity();
	abstract int getPositiveCapacity();

	/**
	 * Clears all entries beyond the provided maxLnid, or, if preReleaseCheck is true,
	 * checks that nothing is stored beyond it.
	 */
	final void clearRemaining(String operation, int maxLnid, boolean preReleaseCheck) {
		// Skips LNID 0. The walk reaches positive LNIDs only if the negative array covers the
		// whole negative range; otherwise it stops at the end of the negative capacity.
		int lnid = maxLnid == -1 ? 1 : maxLnid + 1;
		while (!isBeyondCapacity(lnid)) {
			if (preReleaseCheck) {
				if (getObject(lnid) != null) {
					throw new ShouldNeverHappenException(operation + "() resulted in an inconsistent state, maxLnID " + maxLnid + ", no-null entry for LNID " + lnid);
				}
			}
			else {
				setObject(lnid, null);
			}

			lnid++;
			if (lnid == 0){
				lnid = 1;
			}
		}
	}

	private boolean isBeyondCapacity(int lnid) {
		if (lnid < 0){
			return (lnid - firstLnid) >= getNegativeCapacity();
		}
		else{
			return lnid >= getPositiveCapacity();
		}
	}
}
