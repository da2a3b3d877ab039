package ln.imdb.txn;

import com.lucanet.base.sugar.ShouldNeverHappenException;

import java.util.concurrent.locks.ReentrantLock;

import ln.base_data.text.TextBlock;
import ln.base_log.Logger;
import ln.imdb.DatabaseStates;
import ln.imdb.DatabaseTransactionHandler;
import ln.imdb.FileBasedSwapSpaceManager;
import ln.imdb.ModuleIMDB;
import ln.imdb.Revision;
import ln.imdb.SwapSpaceManager;
import ln.imdb.persistent.PersistentObject;

import org.jetbrains.annotations.NotNull;

/**
 * Transaction providing read access to IMDB objects.
 */
public class ReadTransaction extends Transaction {

    /** Id which gets decreased on every newInstance call */
    private int nextTransientId = getNewObjectLnidLimit();

    /**
     * Creates a read transaction and registers it to the current thread.
     *
     * @param imdb
     *            imdb reference
     * @param name
     *            name of transaction
     *
     * @return new read transaction
     */
    @Deprecated
    public static ReadTransaction createAndRegisterReadTransaction(ModuleIMDB imdb, String name) {
        // Builds a transaction with no parent and the id -1. Its commit lock throws on
        // lock() and unlock(), so any path that takes that lock, such as a commit, fails at once.
        ReadTransaction readTransaction = new ReadTransaction(imdb, (DatabaseTransactionHandler) imdb, new FileBasedSwapSpaceManager(null), name, -1, null,
                new ReentrantLock() {
            @Override
            public void lock() {
                throw new ShouldNeverHappenException("A fake transaction should never perform a commit!");
            }

            @Override
            public void unlock() {
                throw new ShouldNeverHappenException("A fake transaction should never perform a commit!");
            }
        });
        Transaction.registerToThread(readTransaction);

        return readTransaction;
    }

    /**
     * Get the limit where new instance ids used in read transactions start. They decrease from this limit.
     *
     * @return the highest transient id used in read transactions
     */
    static int getNewObjectLnidLimit() {
        // Transient ids start one below the first persistent lnid and count down, so they stay
        // below every id from getFirstLnid() upwards. If getFirstLnid() returned 0, the ids would
        // run -1, -2, -3 and so on.
        return Transaction.getFirstLnid() - 1;
    }

    /**
     * Constructor, creating the ReadTransaction and initializing its basic data.
     */
    public ReadTransaction(ModuleIMDB imdb, DatabaseTransactionHandler databaseTransactionHandler, SwapSpaceManager swapSpaceManager, String name, int id,
            Transaction parent, @NotNull ReentrantLock commitLock) {
        super(imdb, databaseTransactionHandler, swapSpaceManager, name, id, parent, commitLock);
    }

    /**
     * Returns the {@link Revision} of this {@link Transaction}
     *
     * @return The base {@link Revision} of this {@link Transaction}.
     */
    @Override
    public Revision getRevision() {
        // A read transaction always reports its base revision.
        return getBaseRevision();
    }

    /**
     * Hands out the next transient id, counting downwards.
     *
     * @see ln.imdb.txn.Transaction#newInstance(ln.imdb.persistent.PersistentObject)
     */
    @Override
    public int newInstance(PersistentObject instance) {
        try {
            // use next id and change it
            if (nextTransientId == Integer.MIN_VALUE) {
                // wrap around once the limit is hit
                Logger.warning(TextBlock.safeValueOf("Transient possible technical IDs within one read transaction reached the limit Integer.MIN_VALUE, "
                        + "wrapping around to -1 now. " + "Transient possible technical IDs are no longer unique within the read transaction."));
                nextTransientId = getNewObjectLnidLimit();
            }
            // Returns the current value and leaves the next lower one for the following call. The
            // check above resets the counter once it equals Integer.MIN_VALUE, so that value is
            // never returned and the decrement never overflows to Integer.MAX_VALUE.
            return nextTransientId--;
        } catch (IllegalStateException ex) {
            throw passThrough(ex);
        }
    }

    /**
     * Sets the nextTransientId
     *
     * @param id
     *            The next nextTransientId id
     */
    void setNextTransientId(int id) {
        // No bound is checked here. An id above the limit would give objects that isNewObject
        // reports as not new.
        nextTransientId = id;
    }

    /**
     * @see ln.imdb.txn.Transaction#isNewObject(ln.imdb.persistent.PersistentObject)
     */
    @Override
    public boolean isNewObject(PersistentObject object) {
        try {
            verifyThatObjectIsAccessedWithinCorrectTransaction(this, object);
            // transient ids lie at or below the limit
            return object._ln_getLNID() <= getNewObjectLnidLimit();
        } catch (IllegalStateException ex) {
            throw passThrough(ex);
        }
    }

    /**
     * Is not supported because this is an read transaction.
     *
     * @see ln.imdb.txn.Transaction#checkLockAndRegisterChange(ln.imdb.persistent.PersistentObject, boolean)
     */
    @Override
    public void checkLockAndRegisterChange(PersistentObject object, boolean registerChange) {
        throw new IllegalStateException("Can't register changes in read transaction!");
    }

    /**
     * Is not supported because this is an read transaction.
     *
     * @see ln.imdb.txn.Transaction#deRegisterChange(ln.imdb.persistent.PersistentObject)
     */
    @Override
    public void deRegisterChange(PersistentObject object) {
        throw new IllegalStateException("Can't deRegister changes in read transaction!");
    }

    /**
     * Begins a {@link ReadTransaction}.
     *
     * @see ln.imdb.txn.Transaction#begin()
     */
    @Override
    public void begin() {
        synchronized (getIMDB()) {
            // The state check and super.begin() run under one IMDB monitor, so no other thread
            // holding that monitor can begin this transaction between them.
            if (getTransactionState() != DatabaseStates.TransactionState.IDLE) {
                throw new IllegalStateException("Can't begin transaction that is not IDLE!");
            }
            super.begin();
        }
    }

    /**
     * Pauses the write transactions if this read transaction has a parent transaction.
     *
     * @see Transaction#onBegin()
     */
    @Override
    void onBegin() {
        try {
            // pause write transactions only for a nested read transaction
            if (getParentTransaction() != null) {
                getIMDB().pauseWriteTransactions(this);
            }

        } catch (IllegalStateException ex) {
            throw passThrough(ex);
        }
    }

    @Override
    protected void acquireDataLockForExecution() {
        // Passes false where DirectWriteTransaction passes true. Acquire and release must pass the
        // same flag.
        getDatabaseTransactionHandler().acquireDataLock(false);
    }

    @Override
    protected void releaseDataLockForExecution() {
        getDatabaseTransactionHandler().releaseDataLock(false);
    }

    /**
     * Abort Transaction. Nothing more to do, because read transactions do not change data.
     *
     * @see ln.imdb.txn.Transaction#doAbort()
     */
    @Override
    protected void doAbort() {
        // nothing special to do
    }

    /**
     * Returns its argument unchanged, so the catch blocks rethrow the very same exception.
     */
    private static IllegalStateException passThrough(IllegalStateException ex) {
        return ex;
    }



}
