/*
 * Walks the persistent objects reachable through members from a start object and yields them
 * dependents-first. Each object is paired with the owner information of the object it was found
 * under, and the start object's owner is null. An LNID-indexed store records the objects already
 * seen, so an object met again by another path is not queued a second time. The constructor
 * registers the iterator with the transaction's IMDB and close unregisters it, so callers must
 * close it. lnidChanged moves an object's store entry when its LNID changes.
 */
package ln.imdb;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import ln.base_util.IteratorUtil;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.TransactionCancelCause;
import ln.imdb.txn.TransactionCanceledException;
import ln.imdb.util.PersistentObjectOwnerInformation;

class OwnerChainIterator implements IteratorUtil.ClosableIterator<PersistentObjectOwnerInformation> {

	/**
	 * Headroom added past a requested LNID when the store grows, so nearby LNIDs do not each force
	 * a resize.
	 */
	private static final int LNID_BATCH_SIZE = 1_000_000;

	private final LnidObjectStore lnidIndex;
	private final Transaction transaction;
	/**
	 * Stack of objects still to examine: the front is processed next, and an object is pushed back
	 * beneath its newly found dependents.
	 */
	private final Deque<PersistentObjectOwnerInformation> pending = new LinkedList<>();
	/**
	 * Element found by hasNext and not yet handed out by next; null when none is buffered.
	 */
	private PersistentObjectOwnerInformation nextOwner;
	/**
	 * Highest LNID the store is currently sized for; registerLnids grows the store when an LNID
	 * exceeds it.
	 */
	private int lnidLimit;

	OwnerChainIterator(final PersistentObject<?> object, final Transaction transaction, final LnidObjectStore lnidIndex) {
		// Integer.MAX_VALUE as the limit means the supplied store is never resized here.
		this(object, transaction, Integer.MAX_VALUE, lnidIndex);
	}

	OwnerChainIterator(final PersistentObject<?> object, final Transaction transaction) {
		// Starting just below the first LNID makes the first registration size the fresh
		// ArrayLnidStore.
		this(object, transaction, Transaction.getFirstLnid() - 1, new ArrayLnidStore());
	}

	private OwnerChainIterator(final PersistentObject<?> object, final Transaction transaction, final int lnidLimit, final LnidObjectStore lnidIndex) {
		this.transaction = transaction;
		this.lnidLimit = lnidLimit;
		this.lnidIndex = lnidIndex;
		// The start object is registered before it is queued, so a member cycle leading back to it
		// does not queue it again.
		registerLnids(object);
		pending.add(new PersistentObjectOwnerInformation(object, null));
		((AbstractModuleIMDB) transaction.getIMDB()).registerOwnerChainIterator(this);
	}

	@Override
	public void close() {
		((AbstractModuleIMDB) transaction.getIMDB()).unregisterOwnerChainIterator(this);
	}

	@Override
	public boolean hasNext() {
		if (nextOwner != null) {
			return true;
		}
		if (pending.isEmpty()) {
			return false;
		}
		do {
			final PersistentObjectOwnerInformation currentObjectOwnerInformation = pending.removeFirst();
			assert currentObjectOwnerInformation != null;
			boolean dependentObjectFound = false;
			for (Iterator<?> i = currentObjectOwnerInformation.getObject()._ln_getMemberIterator(transaction, false); i.hasNext(); ) {
				final Object uValue = i.next();
				if (uValue instanceof PersistentObject) {
					final PersistentObject<?> dependendObject = (PersistentObject<?>)uValue;
					// A null from setObject is taken as a first visit, and the dependent is pushed
					// in front so it is examined before its owner. Example: start R with unseen
					// members A and B gives [B, A, R], so B, then A, then R are returned if A and
					// B have no unseen members.
					if (registerLnids(dependendObject) == null) {
						if (!dependentObjectFound) {
							// Revisit the current object after its newly found dependents have been returned.
							dependentObjectFound = true;
							pending.addFirst(currentObjectOwnerInformation);
						}
						pending.addFirst(new PersistentObjectOwnerInformation(dependendObject, currentObjectOwnerInformation));
					}
				}
			}

			if (!dependentObjectFound) {
				// All dependents are already registered, so the current object comes next.
				nextOwner = currentObjectOwnerInformation;
			}
		} while(nextOwner == null);
		return true;
	}

	@Override
	public PersistentObjectOwnerInformation next() {
		// Throws TransactionCanceledException if the thread was interrupted; Thread.interrupted
		// also clears the flag.
		checkInterrupted();
		// Only hasNext fills nextOwner, so next calls it for a caller that did not.
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		final PersistentObjectOwnerInformation result = nextOwner;
		nextOwner = null;
		return result;
	}

	void lnidChanged(final int oldLnid, final int newLnid, final PersistentObject<?> object) {
		// The new LNID must be the object's own, otherwise this throws.
		if (newLnid != object._ln_getLNID()) {
			throw new IllegalArgumentException();
		}
		// Uses the same lock on the store as registerLnids.
		synchronized (lnidIndex) {
			assert lnidIndex.getObject(oldLnid) == object;
			lnidIndex.moveObject(oldLnid, newLnid, false);
		}
	}

	private static void checkInterrupted() {
		Transaction.current();
		if (Thread.interrupted()) {
			throw new TransactionCanceledException("Operation interrupted", TransactionCancelCause.CANCELLED_BY_USER);
		}
	}

	private PersistentObject<?> registerLnids(PersistentObject<?> uObject) {
		synchronized (lnidIndex) {
			final int lnid = uObject._ln_getLNID();
			// Example: with a last LNID of 1,500,000, LNID 50 grows the limit to 1,000,050, while
			// LNID 600,000 lies within one batch of the end and grows it to 1,500,000.
			if (lnid > lnidLimit) {
				// extend index table!
				final int newLimit = (lnid <= Transaction.getLastLnid() - LNID_BATCH_SIZE)
						? lnid + LNID_BATCH_SIZE : Transaction.getLastLnid();
				lnidIndex.resizeForMaxLnid(newLimit);
				lnidLimit = newLimit;
			}
			// The store's previous entry for this LNID is returned; hasNext treats null as a newly
			// seen object.
			return lnidIndex.setObject(lnid, uObject);
		}
	}
}
