package ln.imdb.txn;

import ln.imdb.DatabaseStates;
import ln.imdb.string.ModelKey;

/**
 * Permits to be notified about state transitions of a transaction.
 */
public interface TransactionListener {

    /**
     * Invoked when the listened transaction switches its state from <code>oldState</code> to <code>newState</code>.
     *
     * @param txn
     *            Key of the transaction having switched its state
     * @param oldState
     *            Prior state within <code>txn</code>
     * @param newState
     *            Current state within <code>txn</code>
     */
    void transactionStateChanged(ModelKey txn, DatabaseStates.DatabaseTransactionState oldState, DatabaseStates.DatabaseTransactionState newState);

}
