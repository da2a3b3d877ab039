/*
 * Records list changes for PersistentArrayList using FastListChanges, and handles addAll capacity
 * requests depending on whether the list was created in the same transaction.
 */
package ln.imdb.persistent.collections;

import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * Tracks all changes of persistent objects on {@link PersistentArrayList}.
 *
 * @see PersistentArrayList#_ln_getChangeManager(Transaction)
 */
public class PersistentArrayListChangeManager extends PersistentListChangeManager {

    @Override
    @NotNull
    protected FastListChanges createChanges(AbstractPersistentList list) {
        return new FastListChanges();
    }

    void recordAddAll(PersistentArrayList list, Transaction txn, int n) {
        // A list created in this transaction gets capacity reserved on its backing list directly;
        // an existing list reserves it in its changes at the transaction's revision and registers
        // the change with a lock check.
        if (txn.isNewObject(list)) {
            list.reserveCapacity(n);
        } else {
            FastListChanges listChanges = (FastListChanges) getOrCreateChanges(list, txn);
            listChanges.ensureListCapacity(txn.getRevision(), list, n);
            txn.checkLockAndRegisterChange(list, true);
        }
    }
}
